// Replacement for ActionBar-PullToRefresh's OnRefreshListener: told when the user has pulled a
// PullToRefreshLayout's pullable view far enough to refresh.
package uk.co.senab.actionbarpulltorefresh.library.listeners;

import android.view.View;

public interface OnRefreshListener {

	void onRefreshStarted(View view);
}
