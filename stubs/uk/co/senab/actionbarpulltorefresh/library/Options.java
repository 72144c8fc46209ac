// Replacement for ActionBar-PullToRefresh's Options, made with Options.create()...build():
// scrollDistance is the part of the layout's height to pull for a refresh; headerLayout the
// layout shown at the top while refreshing.
package uk.co.senab.actionbarpulltorefresh.library;

public final class Options {

	float scrollDistance = 0.5f;
	int headerLayout;

	private Options() {
	}

	public static Builder create() {
		return new Builder();
	}

	public static final class Builder {

		private final Options mOptions = new Options();

		public Builder scrollDistance(float scrollDistance) {
			mOptions.scrollDistance = scrollDistance;
			return this;
		}

		public Builder headerLayout(int headerLayout) {
			mOptions.headerLayout = headerLayout;
			return this;
		}

		public Options build() {
			return mOptions;
		}
	}
}
