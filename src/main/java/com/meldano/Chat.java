/*
 * Shows a web-based chat screen. The activity writes ChatFragment's class name into its creation
 * bundle under "name" and hands that bundle to its container superclass. The fragment reads a room
 * slug or room id from saved state or extras and builds the browse URL from them. If the page
 * fails to load, it blanks the web view and shows the error view.
 */
package com.meldano;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.meldano.ui.activity.MLFragmentContainer;

public class Chat extends MLFragmentContainer {

	public static final String KEY_PARAM_ROOM_ID = "roomId";
	public static final String KEY_PARAM_ROOM_SLUG = "roomSlug";

	public static class ChatFragment extends WikiFragment {

		private String mRoomId;
		private String mRoomSlug;

		@Override
		protected String getInitialUrl() {
			return getArticleUrl();
		}

		@Override
		protected String getArticleUrl() {
			String path = getUrlPath();
			return getApi().getBrowseUrl(path);
		}

		// Prefers the room slug over the room id; falls back to the chat overview
		private String getUrlPath() {
			// For example, slug "lobby" gives "chat/room/lobby". With an empty slug and id "42" it
			// gives "chat/room/42". With both empty or null it gives "chat".
			return (!TextUtils.isEmpty(mRoomSlug)) ? "chat/room/" + mRoomSlug : (!TextUtils.isEmpty(mRoomId)) ? "chat/room/" + mRoomId : "chat";
		}

		@Override
		protected int getLayoutResourceId() {
			return R.layout.web_dark;
		}

		@Override
		protected boolean allowWebViewSetTitle() {
			return true;
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			// Saved state wins over the fragment extras, so a recreated fragment keeps its room.
			// The same bundle is then forwarded to the superclass.
			Bundle data = savedInstanceState != null ? savedInstanceState : getExtras();
			mRoomId = data.getString(KEY_PARAM_ROOM_ID);
			mRoomSlug = data.getString(KEY_PARAM_ROOM_SLUG);

			return super.onCreateView(inflater, container, data);
		}

		@Override
		protected void onFailedLoadPage(WebView view, Throwable error) {
			// Loading about:blank clears whatever the failed load left in the web view before the
			// error view is revealed. The error view may be null, hence the check.
			view.loadUrl("about:blank");
			View v = getErrorView();
			if (v != null) {
				v.setVisibility(View.VISIBLE);
			}
		}

		@Override
		protected boolean allowDefaultMenuItems() {
			return true;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Intent intent = getIntent();
		// Extras are used only on a fresh start. On recreation the saved bundle is reused, and a
		// missing bundle becomes an empty one, so the put below always has a target.
		Bundle data = savedInstanceState == null && intent != null ? intent.getExtras() : savedInstanceState;
		data = data == null ? new Bundle() : data;
		// This runs on every creation, including restores, so "name" always names ChatFragment.
		data.putString("name", ChatFragment.class.getName());

		super.onCreate(data);
	}

	@Override
	protected int getTitleResourceId() {
		return R.string.LabelTitleChat;
	}

	@Override
	protected boolean allowFragmentsTopBarControl() {
		return true;
	}

	@Override
	protected boolean allowDefaultMenuItems() {
		return true;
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
