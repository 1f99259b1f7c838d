package com.garsavex.activities;

import android.support.v7.app.AppCompatActivity;

/**
 * Base of the app's activities, each hosting one fragment.
 */
public abstract class AbstractFragmentActivity extends AppCompatActivity {
}
