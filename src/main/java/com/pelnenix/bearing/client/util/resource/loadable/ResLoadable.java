package com.pelnenix.bearing.client.util.resource.loadable;

/**
 * Loadable backed by a bundled resource ID.
 */
public class ResLoadable extends BaseLoadable {

	/**
	 * 0 is also what the other loadables return when they have no resource ID.
	 */
	private int _id = 0;

	public ResLoadable(int id) {
		this.setId(id);
	}

	public void setId(int id) {
		this._id = id;
	}

	@Override
	public int getId() {
		return _id;
	}

	@Override
	public void didFailLoad(boolean isAsync) {
		// do nothing yet
	}

	@Override
	public void didFinishLoad(boolean isAsync) {
		// do nothing yet
	}

	@Override
	public void didStartLoad(boolean isAsync) {
		// do nothing yet
	}

	/**
	 * A bundled resource always counts as present locally, so it has no path or URL.
	 */
	@Override
	public boolean exists() {
		return true;
	}

	@Override
	public String getAssetPath() {
		return null;
	}

	@Override
	public String getAssetUrl() {
		return null;
	}

	@Override
	public boolean isBundled() {
		return true;
	}

	@Override
	public boolean isIcon() {
		return false;
	}

}
