package com.brabenex.suaraburungtakur.suaraburung;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the audio screens. onCreate sets the content view through the setContentView() hook,
 * installs R.id.toolbar as the action bar when isToolbarEnabled(), and shows Up when
 * isParentReachable(). Up starts the first parent named by getParentClassNamesArray() that exists
 * and is declared in the manifest. The toolbar colours reach onToolbarSwatchReady once the
 * subclass's onCreate has run; -1 stands for a colour that cannot be read.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Tells whether the parent named by an AndromoActivity can be opened. The navigation style is
     * "material" at every caller.
     */
    public static class ParentChecker {
        public ParentChecker() {
        }

        public boolean isReachable(Context context, String navigationStyle) {
            return findParentClass(context) != null;
        }
    }

    /**
     * The first class of getParentClassNamesArray() that loads and is an activity of this app,
     * or null.
     */
    static Class<?> findParentClass(Context context) {
        if (context instanceof AndromoActivity) {
            String[] names = ((AndromoActivity) context).getParentClassNamesArray();
            if (names != null) {
                for (String name : names) {
                    try {
                        Class<?> parentClass = Class.forName(name);
                        context.getPackageManager().getActivityInfo(new ComponentName(context, parentClass), 0);
                        return parentClass;
                    } catch (ClassNotFoundException e) {
                        // try the next name
                    } catch (PackageManager.NameNotFoundException e) {
                        // not declared in the manifest: try the next name
                    }
                }
            }
        }
        return null;
    }

    protected abstract void setContentView();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean isDetailActivity();

    /**
     * True lets the base paint the status bar with the theme's colorPrimaryDark.
     */
    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isParentReachable();

    public abstract String[] getParentClassNamesArray();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract String getActivityTitleForAnalytics();

    /**
     * Receives the toolbar's background and text colours; -1 means none.
     */
    protected abstract void onToolbarSwatchReady(int backgroundColor, int textColor);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        if (isToolbarEnabled()) {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
            }
        }
        if (getHandleCustomWindowColor() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(ThemeUtils.getAttrColor(this, R.attr.colorPrimaryDark));
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (isToolbarEnabled()) {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null) {
                int backgroundColor = -1;
                Drawable background = toolbar.getBackground();
                if (background instanceof ColorDrawable) {
                    backgroundColor = ((ColorDrawable) background).getColor();
                }
                int textColor = -1;
                int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
                if (theme != 0) {
                    textColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, theme));
                }
                onToolbarSwatchReady(backgroundColor, textColor);
            }
        }
    }

    protected void setToolbarTitle(int titleResId) {
        setTitle(titleResId);
    }

    /**
     * The flag asks for the base's own menu items; the base has none, so the menu is shown as the
     * subclass filled it.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addBaseItems) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            Class<?> parentClass = findParentClass(this);
            if (parentClass != null) {
                Intent intent = new Intent(this, parentClass);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
                finish();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }
}
