/*
 * Lets the user pick a book for the course passed in from extras or saved state. update() fetches
 * the course's books. If the course has a valid wiki id, the books fill a spinner with a
 * placeholder at index 0, and the list then shows the wiki course tracks fetched next. Otherwise
 * the list shows the books directly. Picks from the list or the spinner go through
 * updateCurrentBook(), which stores the choice in settings and refreshes the ready button.
 * wikiCourseExist, set by update(), decides whether a list tap closes the screen or only marks the
 * row. A local broadcast about wiki book changes refreshes the button and the highlighted row.
 */
package com.meldano;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Spinner;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.meldano.listadapter.BookListAdapter;
import com.meldano.listadapter.MLArrayAdapter;
import com.meldano.model.Book;
import com.meldano.model.Course;
import com.meldano.model.IBook;
import com.meldano.model.Model;
import com.meldano.model.wiki.WikiCourseTrack;
import com.meldano.service.IMLService;
import com.meldano.service.IWikiService;
import com.meldano.ui.base.MLActivity;
import com.meldano.util.AppSettings;
import com.meldano.util.Injecter;
import com.meldano.util.MLDialogHelper;
import com.meldano.util.MLUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ChooseBook extends MLActivity {

	public final static String KEY_PARAM_COURSE = "course";

	private List<Course> mItems;

	private ListView mList;
	private View mViewContent, mViewNoResult, mViewLoading, mTopLabel, mViewLegacySection;
	private Spinner mSpinner;
	private Button mReadyButton;
	private Course mCourse;
	private IWikiService mWikiService;
	/**
	 * Written in update() before the request starts. It tells the list click handler whether the
	 * list holds wiki tracks.
	 */
	private boolean wikiCourseExist;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Bundle data = savedInstanceState;

		// Intent extras may also be null; the check below covers both cases.
		if (data == null) {
			Intent intent = getIntent();
			data = intent.getExtras();
		}

		if (data != null) {
			Serializable object = data.getSerializable(KEY_PARAM_COURSE);
			if (object instanceof Course) {
				mCourse = (Course) object;
			}
		}

		// mCourse is parsed before the superclass onCreate runs, so it is already set for any
		// overridden hook called from there.
		super.onCreate(data);

		mViewNoResult = findViewById(R.id.choose_book_container_error);
		mViewContent = findViewById(R.id.choose_book_content);
		mViewLoading = findViewById(R.id.choose_book_container_loading);
		mViewLegacySection = findViewById(R.id.choose_book_legacy_section);
		mTopLabel = findViewById(R.id.choose_book_label_ml_course);
		mReadyButton = (Button) findViewById(R.id.choose_book_button_ready);
		if (mReadyButton != null) {
			mReadyButton.setText(getSettings().getBookNameFull());
			mReadyButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// With no book chosen the screen stays open behind a dialog. Otherwise a toast
					// names the full book name and the screen closes.
					if (!getSettings().isAnyBookChosen()) {
						MLUtil.showMessageDialog(getActivity(), getString(R.string.MessageDoIHaveAnyBooksActivated));
						return;
					}

					String message = String.format(getString(R.string.MessageWhatBooksActivated), getSettings().getBookNameFull());
					MLUtil.showToast(getActivity(), message);
					supportFinishAfterTransition();
				}
			});
		}

		mList = (ListView) findViewById(R.id.choose_book_list);

		if (mList != null) {
			mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					Object object = parent.getAdapter().getItem(position);

					if (object instanceof IBook) {
						IBook book = (IBook) object;
						updateCurrentBook(book);

						// Without a wiki course, picking a book finishes the screen at once. With
						// one, the list holds tracks, so the tap only moves the highlight and the
						// ready button closes the screen.
						if (!wikiCourseExist) {
							String message = String.format(getString(R.string.MessageWhatBooksActivated), getSettings().getBookNameFull());
							MLUtil.showToast(getActivity(), message);
							supportFinishAfterTransition();
						} else if (parent.getAdapter() instanceof BookListAdapter) {
							BookListAdapter adapter = (BookListAdapter) parent.getAdapter();
							adapter.setSelectedId(book.getId());
							adapter.notifyDataSetChanged();
						}
					}
				}
			});
		}

		mSpinner = (Spinner) findViewById(R.id.choose_book_spinner);

		if (mSpinner != null) {
			mSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					Object object = parent.getAdapter().getItem(position);

					if (object instanceof Book) {
						Book book = (Book) object;
						Book curBook = getSettings().getBook();
						// -1 stands for no current book. The id comparison skips re-storing the
						// book that is already current. This matters because setSelection() in
						// update() makes the listener report the current book again.
						int curBookId = (curBook != null) ? curBook.getId() : -1;

						if (Book.isValid(book) && curBookId != book.getId()) {
							updateCurrentBook(book);
						}
					}
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {
					// Nothing to do.
				}
			});
		}

		View retryButton = findViewById(R.id.choose_book_button_retry);
		if (retryButton != null) {
			retryButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					mViewNoResult.setVisibility(View.INVISIBLE);
					update();
				}
			});
		}

		View missingButton = findViewById(R.id.choose_book_button_missing);
		if (missingButton != null) {
			missingButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {

					new MLDialogHelper(ChooseBook.this).setMessage(R.string.MessageBookMissing).setBinaryChoice().setTitle(R.string.LabelChooseMLCourse).show();
				}
			});
		}

		// Registered here and unregistered in onDestroy(), so the receiver is only active while
		// the activity exists.
		LocalBroadcastManager.getInstance(getContext()).registerReceiver(onBookWikiChange, new IntentFilter(AppSettings.MSG_NEW_BOOK_WIKI));
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		LocalBroadcastManager.getInstance(this).unregisterReceiver(onBookWikiChange);
	}

	@Override
	public void onResume() {
		super.onResume();
		if (getItems().isEmpty()) {
			update();
		}
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		if (mCourse != null) {
			savedInstanceState.putSerializable(KEY_PARAM_COURSE, mCourse);
		}
		super.onSaveInstanceState(savedInstanceState);
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Defaults mCourse to an empty Course when nothing was parsed earlier. A saved course, if
		// present, then replaces it.
		mCourse = mCourse != null ? mCourse : new Course();

		if (savedInstanceState.containsKey(KEY_PARAM_COURSE)) {
			Serializable object = savedInstanceState.getSerializable(KEY_PARAM_COURSE);
			if (object instanceof Course) {
				mCourse = (Course) object;
			}
		}
	}

	@Override
	protected String getCustomSubtitle() {
		return mCourse != null ? mCourse.getName() : null;
	}

	@Override
	protected void setLoadingState(boolean state) {
		super.setLoadingState(state);
		// INVISIBLE rather than GONE keeps the loading view's layout space reserved when it is
		// hidden.
		mViewLoading.setVisibility(state ? View.VISIBLE : View.INVISIBLE);
	}

	private void update() {
		update(mCourse);
	}

	private void update(Course course) {
		// A null course skips the network call and shows the empty no-result state with its retry
		// button.
		if (course == null) {
			populateList(new ArrayList<IBook>(), 0);
			return;
		}

		setLoadingState(true);
		// The field drives the list click handler. The final local is captured by the callbacks so
		// they use the value from this call.
		final boolean validWikiId = wikiCourseExist = Model.isValidId(course.getWikiId());

		// The numeric course id is turned into a String by concatenation with "".
		Injecter.course().getCourse("" + course.getId(), new IMLService.Callback<List<Book>>() {
			@Override
			public void done(List<Book> books) {
				mTopLabel.setVisibility(validWikiId ? View.VISIBLE : View.GONE);
				mViewLegacySection.setVisibility(validWikiId ? View.VISIBLE : View.GONE);
				Book book = getSettings().getBook();
				final int curId = book != null ? book.getId() : -1;
				// 1. add invalid item
				// 2. set selected item as earlier

				if (validWikiId) {
					// The placeholder is inserted into the returned list itself at index 0,
					// shifting every real book down by one. The spinner position is therefore
					// looked up by id, not by index.
					books.add(0, new Book(-1, getString(R.string.MessageNoBookSelected)));

					MLArrayAdapter adapter = new MLArrayAdapter<>(getContext(), books);
					adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
					mSpinner.setAdapter(adapter);
					int position = adapter.getPositionOfItemWithId(curId);
					mSpinner.setSelection(position);

					// The list shows tracks, and its selection comes from getBookWiki(), not from
					// getBook() as the spinner's does.
					getWikiService().getCourseTracks(course.getWikiId(), new IMLService.Callback<List<WikiCourseTrack>>() {
						@Override
						public void done(List<WikiCourseTrack> wikiCourseTracks) {
							IBook book = getSettings().getBookWiki();
							int curId = book != null ? book.getId() : -1;
							// The raw List cast lets the WikiCourseTrack list pass as List<IBook>.
							// The cast is unchecked.
							populateList((List) wikiCourseTracks, curId);
							setLoadingState(false);
						}

						@Override
						public void fail(Throwable error) {
							// On a track failure only a toast is shown. The list keeps its
							// previous adapter.
							MLUtil.showToast(getContext(), error);
							setLoadingState(false);
						}
					});
				} else {
					populateList((List) books, curId);
					setLoadingState(false);
				}
			}

			@Override
			public void fail(Throwable error) {
				// Any course request failure is shown as an empty list, which brings up the
				// no-result view with the retry button.
				populateList(new ArrayList<IBook>(), 0);
				setLoadingState(false);
			}
		});
	}

	private void populateList(List<IBook> books, int curId) {
		boolean isEmptyList = books.isEmpty();
		// An empty list hides the content and shows the no-result view. A new adapter with the
		// selected id replaces the old one on every call.
		mViewContent.setVisibility(isEmptyList ? View.GONE : View.VISIBLE);
		mViewNoResult.setVisibility(isEmptyList ? View.VISIBLE : View.GONE);

		mList.setAdapter(new BookListAdapter(this, books).setSelectedId(curId));
	}

	private void updateCurrentBook(IBook book) {
		// Null books and ids that Model.isNotValidId() rejects are ignored, so settings and
		// analytics stay untouched.
		if (book == null || Model.isNotValidId(book.getId())) {
			return;
		}

		// The unchosen event is logged against the old book before setBook() and the chosen event
		// after it, so the two events bracket the change.
		getAnalytics().bookUnchosen();
		getSettings().setBook(book);
		getAnalytics().bookChosen();

		if (book instanceof Book) {
			Book b = (Book) book;

			// Books carrying a course track also store that track and tell the wiki service which
			// legacy book was picked.
			if (b.hasCourseTrack()) {
				getSettings().setCourseTrack(b.getCourseTrack());
				getWikiService().chooseBookByLegacyId(b.getId());
			}
		}

		updateReadyButtonText();
	}

	/**
	 * Built as a final field at construction time, so the same instance is registered in
	 * onCreate() and unregistered in onDestroy().
	 */
	private final BroadcastReceiver onBookWikiChange = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			updateReadyButtonText();

			IBook book = getSettings().getBookWiki();
			if (book == null || mList == null || !(mList.getAdapter() instanceof BookListAdapter)) {
				return;
			}

			BookListAdapter adapter = (BookListAdapter) mList.getAdapter();
			adapter.setSelectedId(book.getId());
			adapter.notifyDataSetChanged();
		}
	};

	private void updateReadyButtonText() {
		mReadyButton.setText(getSettings().getBookNameFull());
	}

	private List<Course> getItems() {
		if (mItems == null) {
			mItems = new ArrayList<>();
		}
		return mItems;
	}

	/**
	 * The wiki service is fetched from Injecter once and cached for later calls.
	 */
	private IWikiService getWikiService() {
		if (mWikiService == null) {
			mWikiService = Injecter.wiki();
		}
		return mWikiService;
	}

	@Override
	protected int getLayoutResourceId() {
		return R.layout.choose_book;
	}

	@Override
	protected int getTitleResourceId() {
		return R.string.LabelTitleCourseSettings;
	}

	@Override
	protected boolean enableTitleBarBackNavigation() {
		return true;
	}

	@Override
	protected boolean useUpNavigationOnBack() {
		return true;
	}
}
