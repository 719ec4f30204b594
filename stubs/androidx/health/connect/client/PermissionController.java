/*
 * Builds the permission-request contract: createIntent remembers the requested names so that
 * parseResult can answer with those the host now grants, or none unless RESULT_OK; the answering
 * intent itself is not read.
 */
package androidx.health.connect.client;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import androidx.activity.result.contract.ActivityResultContract;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import kotlin.coroutines.Continuation;

/**
 * Stand-in for the Health Connect permission controller (see {@link HealthConnectClient}). The
 * request contract opens the host's permission screen; when that screen answers, the requested
 * permissions that the host now grants are the result.
 */
public interface PermissionController {
    String ACTION_REQUEST_PERMISSIONS = "android.health.connect.action.REQUEST_HEALTH_PERMISSIONS";
    String EXTRA_PERMISSION_NAMES = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES";

    Object getGrantedPermissions(Continuation<? super Set<String>> continuation);

    static ActivityResultContract<Set<String>, Set<String>> createRequestPermissionResultContract() {
        return new ActivityResultContract<Set<String>, Set<String>>() {
            private final Set<String> requested = new HashSet<>();

            @Override
            public Intent createIntent(Context context, Set<String> input) {
                requested.clear();
                requested.addAll(input);
                return new Intent(ACTION_REQUEST_PERMISSIONS)
                        .putExtra(EXTRA_PERMISSION_NAMES, new ArrayList<>(input).toArray(new String[0]));
            }

            @Override
            public Set<String> parseResult(int resultCode, Intent intent) {
                Set<String> granted = new HashSet<>(requested);
                if (resultCode != Activity.RESULT_OK) {
                    granted.clear();
                }
                granted.retainAll(HealthConnectHost.grantedPermissions);
                return granted;
            }
        };
    }
}
