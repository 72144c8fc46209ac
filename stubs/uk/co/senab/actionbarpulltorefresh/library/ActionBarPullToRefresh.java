// Replacement for ActionBar-PullToRefresh's ActionBarPullToRefresh: sets up a PullToRefreshLayout,
// from(activity).options(...).allChildrenArePullable().listener(...).setup(layout).
package uk.co.senab.actionbarpulltorefresh.library;

import android.app.Activity;

import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

/**
 * Collects options, pullability and a listener for PullToRefreshLayout.setup; from() ignores its
 * activity, which the library keeps for the refresh header.
 */
public final class ActionBarPullToRefresh {

	private ActionBarPullToRefresh() {
	}

	public static SetupWizard from(Activity activity) {
		return new SetupWizard();
	}

	public static final class SetupWizard {

		private Options mOptions = Options.create().build();
		private boolean mAllChildrenArePullable;
		private OnRefreshListener mOnRefreshListener;

		SetupWizard() {
		}

		public SetupWizard options(Options options) {
			mOptions = options;
			return this;
		}

		public SetupWizard allChildrenArePullable() {
			mAllChildrenArePullable = true;
			return this;
		}

		public SetupWizard listener(OnRefreshListener listener) {
			mOnRefreshListener = listener;
			return this;
		}

		public void setup(PullToRefreshLayout pullToRefreshLayout) {
			pullToRefreshLayout.setup(mOptions, mAllChildrenArePullable, mOnRefreshListener);
		}
	}
}
