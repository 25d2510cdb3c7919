package com.jalrator.barolo.activity;

/**
 * Base of the app's compat screens: ParentActivity's behaviour under the name its subclasses use.
 */
public abstract class RootCompatActivity extends ParentActivity {
}
