package com.garsavex.helpers;

import android.content.pm.PackageManager;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.util.SparseArray;
import android.widget.Toast;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Asks for a runtime permission on behalf of a fragment, shows the rationale when the system
 * says so, and reads the answer from the fragment's onRequestPermissionsResult.
 */
public class PermissionHelper {

	/** The denied message of each pending request, by request code. */
	private final SparseArray<String> mDeniedMessages = new SparseArray<>();
	private final Set<Integer> mRationaleShown = new HashSet<>();

	/**
	 * @return true if the permission is granted already; otherwise it is requested and the answer
	 * arrives in the fragment's onRequestPermissionsResult
	 */
	public boolean checkAndRequest(String permission, int requestCode, String rationale, String deniedMessage,
			Fragment requester) {
		if (ContextCompat.checkSelfPermission(requester.getActivity(), permission) == PackageManager.PERMISSION_GRANTED) {
			return true;
		}
		mRationaleShown.remove(requestCode);
		if (rationale != null && requester.shouldShowRequestPermissionRationale(permission)) {
			Toast.makeText(requester.getActivity(), rationale, Toast.LENGTH_LONG).show();
			mRationaleShown.add(requestCode);
		}
		mDeniedMessages.put(requestCode, deniedMessage);
		requester.requestPermissions(new String[] {permission}, requestCode);
		return false;
	}

	public PermissionCheckResult onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults,
			Fragment requester) {
		PermissionCheckResult result = new PermissionCheckResult(mRationaleShown.remove(requestCode));
		for (int i = 0; i < permissions.length && i < grantResults.length; i++) {
			boolean granted = grantResults[i] == PackageManager.PERMISSION_GRANTED;
			result.mGranted.put(permissions[i], granted);
			if (!granted) {
				result.mDontAskAgainChecked |= !requester.shouldShowRequestPermissionRationale(permissions[i]);
				String deniedMessage = mDeniedMessages.get(requestCode);
				if (deniedMessage != null && requester.getActivity() != null) {
					Toast.makeText(requester.getActivity(), deniedMessage, Toast.LENGTH_SHORT).show();
				}
			}
		}
		mDeniedMessages.remove(requestCode);
		return result;
	}

	/**
	 * The answer to one request.
	 */
	public static class PermissionCheckResult {

		private final Map<String, Boolean> mGranted = new HashMap<>();
		private final boolean mRationaleShown;
		private boolean mDontAskAgainChecked;

		PermissionCheckResult(boolean rationaleShown) {
			mRationaleShown = rationaleShown;
		}

		/** Whether the answer covers the permission (an interrupted request covers none). */
		public boolean isValid(String permission) {
			return mGranted.containsKey(permission);
		}

		public boolean isGranted(String permission) {
			return Boolean.TRUE.equals(mGranted.get(permission));
		}

		public boolean isPermissionRationaleShown() {
			return mRationaleShown;
		}

		/** Whether a denial came with "don't ask again", so the system will not ask any more. */
		public boolean isDontAskAgainChecked() {
			return mDontAskAgainChecked;
		}
	}
}
