package com.melnetia.melnetia;

import android.content.Context;
import androidx.appcompat.app.AppCompatActivity;

/**
 * Subclasses set these to themselves in onCreate.
 */
public class BaseActivity extends AppCompatActivity {
    protected Context activityContext;
    protected Context activity;
}
