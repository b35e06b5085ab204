/*
 * Shows the forum threads for one ForumSubject and lets the user start a new thread. The subject
 * must arrive in the saved state or the intent extras under KEY_PARAM_SUBJECT. The thread list is
 * fetched in onResume, on pull-to-refresh and after a successful post, and each fetch toggles the
 * loading state, which also drives the swipe spinner. Tapping a row opens ForumThread with that
 * post's id and the same subject. A failed fetch shows a retry dialog whose answer comes back in
 * onActivityResult and either reloads the list or closes the screen.
 */
package com.meldano;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.meldano.exception.ErrorCode;
import com.meldano.exception.MLException;
import com.meldano.listadapter.ForumListAdapter;
import com.meldano.model.ForumPost;
import com.meldano.model.ForumSubject;
import com.meldano.service.IMLService;
import com.meldano.ui.base.MLActivity;
import com.meldano.util.Injecter;
import com.meldano.util.MLDialogHelper;
import com.meldano.util.MLUtil;

import java.io.Serializable;
import java.util.List;

public class Forum extends MLActivity {

	protected static final String TAG = Forum.class.getName();
	
	public static final String KEY_PARAM_SUBJECT = "subject";
	
	private View mInfoView;
	private ListView mList;
	private EditText mCommentField;
	private ForumSubject mSubject;
	private SwipeRefreshLayout mSwipeRefresh;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		// Saved state takes precedence; on a fresh start the intent extras are used instead.
		if (savedInstanceState == null)
			savedInstanceState = getIntent().getExtras();
		
		
		// With neither bundle the screen has no subject. super.onCreate still runs before the
		// screen finishes. The two early exits pass different numbers, 1 here and 2 below, so each
		// produces its own exception.
		if (savedInstanceState == null) {
			super.onCreate(savedInstanceState);
			MLUtil.showToast(getContext(), new MLException(ErrorCode.GENERAL_NAVIGATE, 1));
			supportFinishAfterTransition();
			return;
		}
		
		
		Serializable subject = savedInstanceState.getSerializable(KEY_PARAM_SUBJECT);
		// A missing key or a value of any other type leaves mSubject null, which ends in the
		// second exit below.
		if (subject instanceof ForumSubject)
			mSubject = (ForumSubject) subject;
		
		if (mSubject == null) {
			super.onCreate(savedInstanceState);
			MLUtil.showToast(getContext(), new MLException(ErrorCode.GENERAL_NAVIGATE, 2));
			supportFinishAfterTransition();
			return;
		}
			
		// Only reached with a subject, so the view lookups and listeners below can assume mSubject
		// is set.
		super.onCreate(savedInstanceState);
				
		mCommentField = (EditText) findViewById(R.id.forum_comment);
		mInfoView = findViewById(R.id.information_section);
		
		mList = (ListView) findViewById(R.id.forum_list);
		mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The adapter holds ForumPost items, and the tapped post's id selects the thread
				// to open.
				ForumPost item = (ForumPost) mList.getAdapter().getItem(position);
				goToViewThread(item.getId());
			}
		});
		
		mSwipeRefresh = (SwipeRefreshLayout) findViewById(R.id.forum_swiperefresh);
		
		if (mSwipeRefresh != null) {
			mSwipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
				
				@Override
				public void onRefresh() {
					update();
				}
			});
		}
		
		View fieldForumSend = findViewById(R.id.forum_send);
		if (fieldForumSend != null)
			fieldForumSend.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					MLUtil.hideKeyboard(getContext(), mCommentField);
					createForumThread();
				}
			});
		
		// Runs after mSubject is set, which getCustomSubtitle reads.
		updateTitle();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Stores the subject so that a recreated activity passes the checks in onCreate without
		// needing the intent.
		outState.putSerializable(KEY_PARAM_SUBJECT, mSubject);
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
	}
	
	@Override
	protected String getCustomTitle() {
		return getString(R.string.LabelTitleForum);
	}
	
	@Override
	protected String getCustomSubtitle() {
		// Exercises and solutions put the exercise label before the name, so name X becomes
		// "<exercise label> - X". Every other type shows just the name.
		if (mSubject == null)
			return null;
		
		switch (mSubject.getSubjectType()) {
		case EXERCISE:
		case SOLUTION:
			return String.format("%s - %s", getString(R.string.LabelExercise), mSubject.getName());

		default:
			return mSubject.getName();
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Reloads on every resume, including the return from a thread screen.
		update();
	}
		
	private void createForumThread() {
		// The comment is trimmed, so one made only of spaces counts as blank and is rejected with
		// a toast.
		String comment = mCommentField.getText().toString().trim();
		
		if (MLUtil.isBlank(comment)) {
			MLUtil.showToast(this, R.string.MessageNoForumComment);
			return;
		}
		
		// Posting also requires an alias in settings; without one nothing is sent.
		if (MLUtil.isBlank(getSettings().getAlias())) {
			MLUtil.showToast(this, R.string.MessageNoAliasChosen);
			return;
		}
		
		setLoadingState(true);
		
		// On success the field is cleared and the list reloaded. On failure the typed text stays
		// in the field, so it can be sent again.
		Injecter.forum(this).post(mSubject.getId(), comment, new IMLService.Callback<Void>() {
			
			@Override
			public void done(Void result) {
				setLoadingState(false);
				mCommentField.setText("");
				update();
			}
			
			@Override
			public void fail(Throwable e) {
				setLoadingState(false);
				MLUtil.showToast(getContext(), e);
			}
		});

	}
	
	private void update() {
		setLoadingState(true);
		
		Injecter.forum(this).getThreads(mSubject.getId(),
				new IMLService.Callback<List<ForumPost>>() {
					@Override
					public void done(List<ForumPost> result) {
						setLoadingState(false);
						populateList(result);
					}
					
					@Override
					public void fail(Throwable e) {
						setLoadingState(false);
						MLDialogHelper.getRetryDialog(getActivity(), e.getLocalizedMessage()).show();
					}
				});
	}
	
	private void populateList(List<ForumPost> items) {
		// An empty result hides the list and shows the information section instead. The adapter is
		// replaced in both cases, with each row limited to five lines.
		boolean isEmpty = items.isEmpty();
		mList.setVisibility(isEmpty ? View.GONE : View.VISIBLE);
		mInfoView.setVisibility(isEmpty ? View.VISIBLE : View.GONE);
		
		mList.setAdapter(new ForumListAdapter(this, items).setMaxLines(5));
	}
	
	private void goToViewThread(int forumPostId) {
		getNav().navigateTo(new Intent(this, ForumThread.class)
		.putExtra(ForumThread.KEY_PARAM_FORUM_ID, forumPostId)
		.putExtra(ForumThread.KEY_PARAM_SUBJECT, mSubject));
	}
	
	@Override
	protected boolean enableTitleBarBackNavigation() {
		return true;
	}
	
	@Override
	protected void setLoadingState(boolean state) {
		super.setLoadingState(state);
		// Null-checked as in onCreate; when the swipe layout is present, its spinner follows the
		// same loading state.
		if (mSwipeRefresh != null)
			mSwipeRefresh.setRefreshing(state);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Hides the comment field's keyboard whenever the activity pauses.
		MLUtil.hideKeyboard(this, mCommentField);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		// For the retry dialog, result 1 reloads the list and any other result closes this screen.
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
	protected boolean useBackNavigationOnUp() {
		return true;
	}

	@Override
	protected int getLayoutResourceId() {
		return R.layout.forum;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		// Returning true consumes the event, so the enter key never reaches super.onKeyDown.
		case KeyEvent.KEYCODE_ENTER:
			// Swallow the enter key
			return true;

		default:
			return super.onKeyDown(keyCode, event);
		}
	}

}
