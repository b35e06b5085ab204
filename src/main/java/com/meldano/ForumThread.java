/*
 * Shows the posts of one forum thread and lets the user reply to it. The thread is identified by a
 * post id under KEY_PARAM_FORUM_ID and its ForumSubject under KEY_PARAM_SUBJECT. onCreate reads
 * both from saved state or the intent extras and finishes early when either is unusable. onResume,
 * pull-to-refresh, the refresh menu item and a successful reply all call update, which fetches the
 * thread and fills the list, with the first post supplying the subtitle. A menu item opens the
 * subject itself, picking the wiki or solution screen by subject type. A failed fetch offers a
 * retry whose answer arrives in onActivityResult.
 */
package com.meldano;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.meldano.exception.ErrorCode;
import com.meldano.exception.MLException;
import com.meldano.listadapter.ForumListAdapter;
import com.meldano.model.ForumPost;
import com.meldano.model.ForumSubject;
import com.meldano.service.IForumService;
import com.meldano.service.IMLService;
import com.meldano.ui.activity.WikiActivity;
import com.meldano.ui.base.MLActivity;
import com.meldano.util.Injecter;
import com.meldano.util.MLDialogHelper;
import com.meldano.util.MLUtil;

import java.io.Serializable;
import java.util.List;

public class ForumThread extends MLActivity {
	
	protected static final String TAG = ForumThread.class.getName();

	public static final String KEY_PARAM_FORUM_ID = "id";
	public static final String KEY_PARAM_SUBJECT = "subject";
	
	/**
	 * Set to -1 when the bundle or the key is missing; ForumPost.isNotValidId decides whether
	 * onCreate continues.
	 */
	private int mForumPostId;
	private ForumSubject mSubject;
	private ListView mList;
	private EditText mCommentField;
	/**
	 * Subtitle built from the thread's first post; it is null until the first successful fetch.
	 */
	private String mExtendedTitle;
	private SwipeRefreshLayout mSwipeRefresh;
	private IForumService mForumService;
	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The base setup runs before the arguments are read, so both early exits below happen
		// after it.
		super.onCreate(savedInstanceState);
		
		if (savedInstanceState == null)
			savedInstanceState = getIntent().getExtras();
		
		// getInt's default of -1 also covers a bundle without the key; extras that hold only the
		// subject give -1.
		mForumPostId = savedInstanceState != null ? savedInstanceState.getInt(KEY_PARAM_FORUM_ID, -1) : -1;
		
		Serializable subject = savedInstanceState != null ? savedInstanceState.getSerializable(KEY_PARAM_SUBJECT) : null;
		if (subject instanceof ForumSubject)
			mSubject = (ForumSubject) subject;
		
		// The id is checked before the subject. Each failure shows its own exception and closes
		// the screen.
		if (ForumPost.isNotValidId(mForumPostId)) {
			MLUtil.showToast(getContext(), new MLException(ErrorCode.GENERAL_NAVIGATE, 1));
			supportFinishAfterTransition();
			return;
		}

		if (mSubject == null) {
			MLUtil.showToast(getContext(), new MLException(ErrorCode.GENERAL_NAVIGATE, 2));
			supportFinishAfterTransition();
			return;
		}

		mCommentField = (EditText) findViewById(R.id.forum_thread_comment);
		mList = (ListView) findViewById(R.id.forum_thread_list);
		

		mSwipeRefresh = (SwipeRefreshLayout) findViewById(R.id.forum_thread_swiperefresh);
		// Used without a null check, so the layout must contain this view.
		mSwipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			
			@Override
			public void onRefresh() {
				update();
			}
		});
		
		View fieldSend = findViewById(R.id.forum_thread_send);
		if (fieldSend != null)
			fieldSend.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					MLUtil.hideKeyboard(getContext(), mCommentField);
					createForumPost();
				}
			});

	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Saves both keys so that a recreated activity finds them in onCreate's bundle without
		// needing the intent.
		outState.putSerializable(KEY_PARAM_SUBJECT, mSubject);
		outState.putInt(KEY_PARAM_FORUM_ID, mForumPostId);
		super.onSaveInstanceState(outState);
	}
	
	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		if (savedInstanceState.containsKey(KEY_PARAM_SUBJECT)) {
			Serializable subject = savedInstanceState.getSerializable(KEY_PARAM_SUBJECT);
			if (subject instanceof ForumSubject)
				mSubject = (ForumSubject) subject;
		}
		
		// The id is only overwritten when the key is present; otherwise the current value stays.
		if (savedInstanceState.containsKey(KEY_PARAM_FORUM_ID)) {
			mForumPostId = savedInstanceState.getInt(KEY_PARAM_FORUM_ID);
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		update();
	}
	
	@Override
	protected String getCustomTitle() {
		return getString(R.string.LabelTitleForumThread);
	}
	
	@Override
	protected String getCustomSubtitle() {
		return mExtendedTitle;
	}
	
	@Override
	public boolean onOptionsItemSelected(int itemId) {
		// Menu ids handled here return true, and any other id goes to the base class.
		if (itemId == R.id.forum_thread_menu_show_subject) {
			goToSubject();
			return true;
		}
		
		if (itemId == R.id.forum_thread_menu_refresh) {
			update();
			return true;
		}
		
		return super.onOptionsItemSelected(itemId);
	}
	
	private void update() {
		setLoadingState(true);
		
		// Needs both the post id and the subject id. The list is filled before the loading state
		// is cleared. A failure shows a retry dialog that reports back through onActivityResult.
		getForumService()
			.getThread(mForumPostId, mSubject.getId(), new IMLService.Callback<ForumPost>() {
				
				@Override
				public void done(ForumPost result) {
					populateList(result.getThread());
					setLoadingState(false);
				}
				
				@Override
				public void fail(Throwable e) {
					MLDialogHelper.getRetryDialog(getActivity(), e.getLocalizedMessage()).show();
					setLoadingState(false);
				}
			});
	}
	
	private void populateList(List<ForumPost> items) {
		// An empty thread only shows a message, leaving the previous list and subtitle as they
		// were.
		if (items.isEmpty()) {
			MLUtil.showMessageDialog(this, getString(R.string.MessageForumThreadNoPosts));
			return;
		}
		
		// The first post is taken as the thread's opening post. With a subject, the subtitle joins
		// the subject name and the alias, e.g. "Topic - user1"; without one it is just the alias.
		ForumPost subjectInfo = items.get(0);
		
		if (subjectInfo.hasSubject()) {
			mExtendedTitle = String.format("%s - %s", subjectInfo.getSubject().getName(), subjectInfo.getAlias());
		} else {
			mExtendedTitle = subjectInfo.getAlias();
		}
		
		updateTitle();
		
		mList.setAdapter(new ForumListAdapter(this, items));
	}
	
	private void createForumPost() {
		// Trimmed before the blank check, as in Forum, so replies made only of whitespace are
		// rejected.
		String comment = mCommentField.getText().toString().trim();
		
		if (MLUtil.isBlank(comment)) {
			MLUtil.showToast(this, R.string.MessageNoForumComment);
			return;
		}
		
		if (MLUtil.isBlank(getSettings().getAlias())) {
			MLUtil.showToast(this, R.string.MessageNoAliasChosen);
			return;
		}
		
		setLoadingState(true);

		// On success the field is cleared and the thread reloaded so the new reply is listed. On
		// failure the text stays in the field and the error's message is toasted.
		getForumService().reply(mForumPostId, mSubject.getId(), comment, new IMLService.Callback<Void>() {
			
			@Override
			public void done(Void result) {
				setLoadingState(false);
				mCommentField.setText("");
				update();
			}
			
			@Override
			public void fail(Throwable e) {
				setLoadingState(false);
				MLUtil.showToast(getContext(), e.getMessage());
			}
		});
	}
	
	
	/**
	 * Uses the subject this screen was opened with.
	 */
	private void goToSubject() {
		goToSubject(mSubject);
	}
	
	private void goToSubject(ForumSubject subject) {
		if (subject == null) {
			MLUtil.showToast(getContext(), R.string.MessageAnErrorOccurred);
			return;
		}
		
		Intent intent = null;
		
		// A null type, or a type outside the handled cases, leaves the intent null and ends in the
		// error toast.
		ForumSubject.SubjectType type = subject.getSubjectType();
		
		if (type != null) {
			switch (type) {
			// Articles and exercises open the wiki page keyed by the subject id. Solutions open
			// ShowSolution with that id under "id".
			case ARTICLE:
			case EXERCISE:
				intent = new Intent(this, WikiActivity.class)
						.putExtra("pageid", mSubject.getId());
				break;

			case SOLUTION:
				intent = new Intent(this, ShowSolution.class).putExtra("id",
						mSubject.getId());
				break;

			default:
				break;
			}
		}
		
		if (intent != null)
			getNav().navigateTo(intent);
		else
			MLUtil.showToast(getContext(), R.string.MessageAnErrorOccurred);
	}
	
	@Override
	protected void setLoadingState(boolean state) {
		super.setLoadingState(state);
		if (mSwipeRefresh != null)
			mSwipeRefresh.setRefreshing(state);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		MLUtil.hideKeyboard(this, mCommentField);
	}
	
	/**
	 * Created from the current context on first use and reused for later fetches and replies.
	 */
	private IForumService getForumService() {
		if (mForumService == null)
			mForumService = Injecter.forum(getContext());
		return mForumService;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		// For the retry dialog, result 1 reloads the thread and any other result closes this screen.
		case MLDialogHelper.RC_DIALOG_RETRY:
			if (resultCode == 1)
				update();
			else
				supportFinishAfterTransition();
			break;

		default:
			break;
		}
	}
	
	@Override
	protected boolean enableTitleBarBackNavigation() {
		return true;
	}
	
	@Override
	protected boolean useBackNavigationOnUp() {
		return true;
	}

	@Override
	protected int getLayoutResourceId() {
		return R.layout.forum_thread;
	}
	
	@Override
	protected int getMenuResourceId() {
		return R.menu.forumthread_menu;
	}

}
