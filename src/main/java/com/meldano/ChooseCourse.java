/*
 * Lists the courses returned by the course service and highlights the one stored in settings.
 * Tapping a course saves it in settings and opens ChooseBook with that course under its request
 * code. When ChooseBook returns, this screen finishes too. A failed load shows the no-result view,
 * whose retry button calls update() again.
 */
package com.meldano;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.meldano.listadapter.CourseListAdapter;
import com.meldano.model.Course;
import com.meldano.service.IMLService;
import com.meldano.ui.base.MLActivity;
import com.meldano.util.Injecter;

import java.util.ArrayList;
import java.util.List;

public class ChooseCourse extends MLActivity {

	/**
	 * Passed to getNav().navigateTo() and matched in onActivityResult() to recognise the return
	 * from ChooseBook.
	 */
	private static final int RC_CHOOSE_BOOK = 1700;

	private List<Course> mItems;

	private ListView mList;
	private View mViewContent, mViewNoResult, mViewLoading;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mList = (ListView) findViewById(R.id.choose_course_list);
		mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Object object = parent.getAdapter().getItem(position);

				if (object instanceof Course) {
					Course course = (Course) object;
					// The course is stored before ChooseBook opens, so settings already hold it
					// even if the user leaves ChooseBook without picking a book.
					getSettings().setCourse(course);

					Intent intent = new Intent(getContext(), ChooseBook.class);
					intent.putExtra(ChooseBook.KEY_PARAM_COURSE, course);
					getNav().navigateTo(intent, RC_CHOOSE_BOOK);
				}
			}
		});

		mViewNoResult = findViewById(R.id.choose_course_infoview);
		mViewLoading = findViewById(R.id.choose_course_loadingview);
		mViewContent = findViewById(R.id.choose_course_content);

		View retryButton = findViewById(R.id.choose_course_button_retry);
		if (retryButton != null) {
			retryButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					mViewNoResult.setVisibility(View.INVISIBLE);
					update();
				}
			});
		}

	}

	@Override
	public void onResume() {
		super.onResume();
		if (getItems().isEmpty()) {
			update();
		}
	}

	private void update() {
		setLoadingState(true);

		Injecter.course().getCourses(new IMLService.Callback<List<Course>>() {
			@Override
			public void done(List<Course> courses) {
				populateList(courses);
				setLoadingState(false);
			}

			@Override
			public void fail(Throwable error) {
				// A failed request is shown like an empty result, which reveals the no-result view
				// and its retry button.
				populateList(new ArrayList<Course>());
				setLoadingState(false);
			}
		});
	}

	private void populateList(List<Course> courses) {
		boolean isEmptyList = courses.isEmpty();
		Course course = getSettings().getCourse();
		// -1 means no course is stored, so the adapter gets -1 as its selected id.
		int curId = course != null ? course.getId() : -1;

		mList.setAdapter(new CourseListAdapter(getContext(), courses).setSelectedId(curId));
		mViewContent.setVisibility(isEmptyList ? View.GONE : View.VISIBLE);
		mViewNoResult.setVisibility(isEmptyList ? View.VISIBLE : View.GONE);
	}

	@Override
	protected void setLoadingState(boolean state) {
		super.setLoadingState(state);
		mViewLoading.setVisibility(state ? View.VISIBLE : View.INVISIBLE);
	}

	private List<Course> getItems() {
		if (mItems == null) {
			mItems = new ArrayList<>();
		}
		return mItems;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// resultCode is not checked, so backing out of ChooseBook also closes this screen.
		if (requestCode == RC_CHOOSE_BOOK) {
			supportFinishAfterTransition();
		}
	}

	@Override
	protected int getLayoutResourceId() {
		return R.layout.choose_course;
	}

	@Override
	protected int getTitleResourceId() {
		return R.string.LabelTitleChooseCourse;
	}

	@Override
	protected boolean enableTitleBarBackNavigation() {
		return true;
	}

	@Override
	protected boolean useBackNavigationOnUp() {
		return true;
	}
}
