package app.core;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * Base of the app's screens.
 */
public abstract class BaseActivity extends AppCompatActivity {
    public FirebaseAnalytics analytics;
}
