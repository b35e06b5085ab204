/*
 * Implements the analytics interface with every event method doing nothing and returning this, so
 * callers can chain calls such as activated().bookChosen() without any event being sent or stored.
 * No state is kept and no argument is read, so calls may come in any order and with null values.
 */
package com.meldano.service.mock;

import com.meldano.model.IModel;
import com.meldano.model.IStorageBookmark;
import com.meldano.model.Model;
import com.meldano.model.Solution;
import com.meldano.service.IAnalyticsService;

	public class MockAnalyticsService extends MockMLService implements IAnalyticsService {

		/**
		 * Returns the same instance rather than a new one, so every step of a chained call keeps
		 * using this object.
		 */
		@Override
		public IAnalyticsService activated() {
			return this;
		}

		/**
		 * adId and title are ignored, so no range or null check applies to them.
		 */
		@Override
		public IAnalyticsService adClicked(int adId, String title) {
			return this;
		}

		@Override
		public IAnalyticsService adShown(int adId, String title) {
			return this;
		}

		@Override
		public IAnalyticsService adUpsellPressed(int adId, String title) {
			return this;
		}

		@Override
		public IAnalyticsService bookChosen() {
			return this;
		}

		@Override
		public IAnalyticsService bookUnchosen() {
			return this;
		}

		@Override
		public IAnalyticsService bookWikiButtonClicked(Solution solution) {
			return this;
		}

		@Override
		public IAnalyticsService bookWikiTestButtonClicked(Solution solution) {
			return this;
		}

		@Override
		public IAnalyticsService bookWikiTests() {
			return this;
		}

		@Override
		public IAnalyticsService deactivated() {
			return this;
		}

		/**
		 * storageBookmark is never read, so passing null causes no error here.
		 */
		@Override
		public IAnalyticsService favourite(IStorageBookmark storageBookmark) {
			return this;
		}

		@Override
		public IAnalyticsService forumPost(Solution solution) {
			return this;
		}

		/**
		 * email is discarded and no session state changes, so a logout call works without a prior
		 * login.
		 */
		@Override
		public IAnalyticsService login(String email) {
			return this;
		}

		@Override
		public IAnalyticsService logout(String email) {
			return this;
		}

		@Override
		public IAnalyticsService modelShown(IModel model) {
			return this;
		}

		/**
		 * Like the single-argument overload, this records nothing; action is ignored.
		 */
		@Override
		public IAnalyticsService modelShown(IModel model, String action) {
			return this;
		}

		@Override
		public IAnalyticsService referralShared() {
			return this;
		}

		@Override
		public IAnalyticsService register(String email) {
			return this;
		}

		@Override
		public IAnalyticsService report(Model model) {
			return this;
		}

		@Override
		public IAnalyticsService schoolChosen() {
			return this;
		}

		@Override
		public IAnalyticsService schoolUnchosen() {
			return this;
		}

		/**
		 * query is not read, so empty and null queries are handled alike.
		 */
		@Override
		public IAnalyticsService searchDone(String query) {
			return this;
		}

		@Override
		public IAnalyticsService searchMistaken(String query) {
			return this;
		}

	}
