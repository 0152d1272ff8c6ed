package us.pelberen.android.classic.app.activities.misc;

import android.app.Activity;
import android.app.ActivityGroup;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

import java.util.ArrayList;

/**
 * Shows one child screen at a time and keeps the screens it covers on a stack. The state handed
 * to pushIntent belongs to the screen being left and comes back as that screen's intent extras
 * when it is shown again.
 */
public class StatefulActivityGroup extends ActivityGroup {
	private ArrayList<Intent> stack = new ArrayList<Intent>();

	public void pushIntent(Intent intent, String title, Bundle state) {
		if (state != null && stack.size() > 0) {
			stack.get(stack.size() - 1).putExtras(state);
		}
		stack.add(intent);
		showTop();
	}

	/**
	 * Closes the top screen and shows the one below it. The first screen stays.
	 */
	public boolean popIntent() {
		if (stack.size() < 2) {
			return false;
		}
		getLocalActivityManager().destroyActivity(String.valueOf(stack.size() - 1), true);
		stack.remove(stack.size() - 1);
		showTop();
		return true;
	}

	private void showTop() {
		String id = String.valueOf(stack.size() - 1);
		Intent intent = stack.get(stack.size() - 1);
		Activity covered = getLocalActivityManager().getActivity(id);
		if (covered != null) {
			covered.setIntent(intent);
		}
		setContentView(getLocalActivityManager().startActivity(id, intent).getDecorView());
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && popIntent()) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onSearchRequested() {
		return getParent().onSearchRequested();
	}
}
