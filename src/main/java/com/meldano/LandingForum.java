/*
 * Lists forum posts in one of two modes chosen by a tab: the latest posts for the selected book,
 * or the user's own threads. Each load goes through update. It hides the content, empty, no-book
 * and error views, shows loading, and calls the lazily created forum service. The callback then
 * makes exactly one of those views visible, with populateList filling the list. onResume reloads
 * when the selected book or course track changed or no posts are held. Tapping a post opens its
 * thread, and tapping its subject opens the matching article, exercise or solution screen.
 */
package com.meldano;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.tabs.TabLayout;
import com.meldano.listadapter.ForumBookAdapter;
import com.meldano.model.Book;
import com.meldano.model.ForumPost;
import com.meldano.model.ForumSubject;
import com.meldano.model.wiki.WikiCourseTrack;
import com.meldano.service.IForumService;
import com.meldano.service.IMLService;
import com.meldano.ui.activity.WikiActivity;
import com.meldano.ui.activity.WikiSolution;
import com.meldano.ui.base.MLFragment;
import com.meldano.util.Injecter;

import java.util.ArrayList;
import java.util.List;

public class LandingForum extends MLFragment
{
	protected static final String TAG = "com.meldano.LandingForum";
	
	private enum MODE { ALL, USER }
	
	/**
	 * Ids used for the last load. They start at 0, so a first resume with nothing selected (-1)
	 * still differs and loads.
	 */
	private int mLastUsedBookId, mLastUsedWikiBookId;
	private ListView mListView;
	/**
	 * Starts empty so that the first onResume always loads; each successful load replaces it.
	 */
	private List<ForumPost> mItems;
	private SwipeRefreshLayout mSwipeRefresh;
	private IForumService mForumService;
	
	private View mViewContent, mViewLoading, mViewNoBook, mViewEmpty, mViewError;
	private TextView mViewEmptyLabel;
	
	/**
	 * Tab position 1 selects USER; any other position selects ALL.
	 */
	private MODE mMode = MODE.ALL;

	public LandingForum()
	{
		mItems = new ArrayList<>();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View v = super.onCreateView(inflater, container, savedInstanceState);
		if(v == null)
		{
			return null;
		}

		// Switching between user and all forum posts
		TabLayout tabs = (TabLayout) v.findViewById(R.id.forum_book_tabs);
		if(tabs != null)
		{
			tabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener()
			{
				@Override
				public void onTabSelected(TabLayout.Tab tab)
				{
					// Each tab switch reloads. Reselecting the current tab does nothing.
					mMode = (tab.getPosition() == 1 ? MODE.USER : MODE.ALL);
					update();
				}

				@Override
				public void onTabUnselected(TabLayout.Tab tab)
				{
				}

				@Override
				public void onTabReselected(TabLayout.Tab tab)
				{
				}
			});
		}
		
		mListView = (ListView) v.findViewById(R.id.forum_book_list);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				view.setSelected(true);
				// The post is read from the adapter, so it matches the row the list shows.
				ForumPost post = (ForumPost) mListView.getAdapter().getItem(position);
				goToThread(post);
			}
		});
		
		mSwipeRefresh = (SwipeRefreshLayout) findViewById(R.id.forum_book_swipe_refresh);
		mSwipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
		{
			@Override
			public void onRefresh()
			{
				update();
			}
		});
		
		mViewLoading = v.findViewById(R.id.forum_book_view_loading);
		mViewContent = v.findViewById(R.id.forum_book_view_content);
		mViewEmpty = v.findViewById(R.id.forum_book_view_empty);
		mViewNoBook = v.findViewById(R.id.forum_book_view_no_book);
		mViewError = v.findViewById(R.id.forum_book_view_error);
		
		mViewEmptyLabel = (TextView) v.findViewById(R.id.forum_book_empty_label);
		
		View viewLandingButtonChooseCourse = v.findViewById(R.id.landing_forum_button_choose_course);
		if(viewLandingButtonChooseCourse != null)
		{
			viewLandingButtonChooseCourse.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					getNav().navigateTo(ChooseCourse.class);
				}
			});
		}
		
		View viewLandingButtonRetry = v.findViewById(R.id.landing_forum_button_retry);
		if(viewLandingButtonRetry != null)
		{
			viewLandingButtonRetry.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					mViewEmpty.setVisibility(View.GONE);
					update();
				}
			});
		}
		
		View viewLandingButtonFailRetry = v.findViewById(R.id.landing_forum_button_fail_retry);
		if(viewLandingButtonFailRetry != null)
		{
			viewLandingButtonFailRetry.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					mViewError.setVisibility(View.GONE);
					update();
				}
			});
		}
		
		return v;
	}

	@Override
	protected int getLayoutResourceId()
	{
		return R.layout.landing_forum;
	}

	@Override
	protected boolean isOptionsMenuEnabled()
	{
		return false;
	}

	@Override
	public void onResume()
	{
		// call super first
		super.onResume();

		Book activeBook = getSettings().getBook();
		WikiCourseTrack activeWikiBook = getSettings().getBookWiki();
		
		int id = activeBook != null ? activeBook.getId() : -1;
		int wikiBookId = activeWikiBook != null ? activeWikiBook.getId() : -1;
		
		// Example: the last load was for book 4 and book 5 is now chosen, so the list reloads.
		// With unchanged ids it reloads only when the held list is empty.
		if(id != mLastUsedBookId || wikiBookId != mLastUsedWikiBookId || mItems.isEmpty())
		{
			mLastUsedBookId = id;
			mLastUsedWikiBookId = wikiBookId;
			update();
		}
	}

	@Override
	protected void setLoadingState(boolean loading)
	{
		super.setLoadingState(loading);
		// The swipe spinner is used only while content is visible, and is always switched off when
		// loading ends. update hides the content before calling this, so the spinner is never
		// started here; the swipe gesture starts it.
		if ((mViewContent != null && mViewContent.getVisibility() == View.VISIBLE) || !loading)
		{
			if (mSwipeRefresh != null) {
				mSwipeRefresh.setRefreshing(loading);
			}
		}
		
		// While content is hidden, the full loading view stands in. INVISIBLE rather than GONE
		// keeps its space in the layout.
		if ((mViewContent != null && mViewContent.getVisibility() != View.VISIBLE) || !loading)
		{
			if (mViewLoading != null) {
				mViewLoading.setVisibility(loading ? View.VISIBLE : View.INVISIBLE);
			}
		}
	}

	private void update()
	{
		// With every state view hidden first, only the loading view shows until a callback picks
		// the state to show.
		mViewContent.setVisibility(View.INVISIBLE);
		mViewEmpty.setVisibility(View.INVISIBLE);
		mViewNoBook.setVisibility(View.INVISIBLE);
		mViewError.setVisibility(View.INVISIBLE);
		
		setLoadingState(true);
		if(mMode == MODE.ALL)
		{
			// Only the ALL mode can report that no book is chosen; the USER callback has just done
			// and fail.
			getForumService().getLatestPostsInBook(new IForumService.ForumBookCallback()
			{
				@Override
				public void noBookChosen()
				{
					setLoadingState(false);
					
					mViewEmpty.setVisibility(View.INVISIBLE);
					mViewContent.setVisibility(View.INVISIBLE);
					mViewError.setVisibility(View.INVISIBLE);
					mViewNoBook.setVisibility(View.VISIBLE);
				}

				@Override
				public void done(List<ForumPost> list)
				{
					setLoadingState(false);
					populateList(list);
				}

				@Override
				public void fail(Throwable error)
				{
					setLoadingState(false);
					
					mViewContent.setVisibility(View.INVISIBLE);
					mViewEmpty.setVisibility(View.INVISIBLE);
					mViewNoBook.setVisibility(View.INVISIBLE);
					mViewError.setVisibility(View.VISIBLE);
				}
			});
		}
		else
		{
			getForumService().getUserThreads(new IMLService.Callback<List<ForumPost>>()
			{
				@Override
				public void done(List<ForumPost> data)
				{
					setLoadingState(false);
					populateList(data);
				}

				@Override
				public void fail(Throwable error)
				{
					setLoadingState(false);
					
					mViewContent.setVisibility(View.INVISIBLE);
					mViewEmpty.setVisibility(View.INVISIBLE);
					mViewNoBook.setVisibility(View.INVISIBLE);
					mViewError.setVisibility(View.VISIBLE);
				}

			});
		}
	}
	
	private void populateList(List<ForumPost> list)
	{
		// The held list is replaced, not merged, so onResume's emptiness check reflects the latest
		// result.
		mItems = list;
		
		boolean isEmpty = mItems.isEmpty();
		
		if(isEmpty && mViewEmptyLabel != null)
		{
			// The empty message depends on the mode, so the user's own empty thread list reads
			// differently from an empty book.
			mViewEmptyLabel.setText(mMode == MODE.USER ? R.string.LabelNoContentUserForum : R.string.LabelNoContentTryAgainForum);
		}
		
		mViewNoBook.setVisibility(View.INVISIBLE);
		mViewEmpty.setVisibility(isEmpty ? View.VISIBLE : View.INVISIBLE);
		mViewContent.setVisibility(isEmpty ? View.INVISIBLE : View.VISIBLE);
		mViewError.setVisibility(View.INVISIBLE);
		
		// A new adapter is built for each result, showing at most two lines per post.
		mListView.setAdapter(new ForumBookAdapter(getContext(), mItems)
			.setMaxLines(2)
			.setOnSubjectClickListener(new ForumBookAdapter.OnForumSubjectClickListener()
			{
				@Override
				public void onClick(View v, ForumPost forumPost)
				{
					// A post or subject that is missing is ignored.
					if(forumPost == null) return;
					ForumSubject subject = forumPost.getSubject();
					if(subject == null) return;
					
					ForumSubject.SubjectType type = subject.getSubjectType();
					
					// is article
					if(type == ForumSubject.SubjectType.ARTICLE)
					{
						// Articles and exercises open by page id in different activities;
						// solutions open ShowSolution under the key "id".
						getNav().navigateTo(new Intent(getContext(), WikiActivity.class)
							.putExtra("pageid", subject.getId()));
					}
					
					// is exercise
					if(type == ForumSubject.SubjectType.EXERCISE)
					{
						getNav().navigateTo(new Intent(getContext(), WikiSolution.class)
							.putExtra("pageid", subject.getId()));
					}
					
					// is solution
					else if(type == ForumSubject.SubjectType.SOLUTION)
					{
						getNav().navigateTo(new Intent(getContext(), ShowSolution.class)
							.putExtra("id", subject.getId()));
					}
				}
			}));
	}
	
	private void goToThread(ForumPost post)
	{
		// The thread screen receives the post id and the post's subject.
		getNav().navigateTo(new Intent(getContext(), ForumThread.class)
			.putExtra("id", post.getId())
			.putExtra("subject", post.getSubject()));
	}
	
	private IForumService getForumService()
	{
		// Created on first use from the fragment's context, then reused by later loads.
		if(mForumService == null)
		{
			mForumService = Injecter.forum(getContext());
		}
			
		return mForumService;
	}
}
