package com.bririlin.appstudio.activities;

import android.app.Activity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.bririlin.appstudio.constants.PageOrientation;
import com.bririlin.appstudio.core.R;
import com.bririlin.appstudio.util.OnCloseLeftMenuListener;
import com.bririlin.appstudio.view.AppStudioLeftMenuView;

/**
 * A screen with the left menu beside its content. The action bar's home button shows or hides the
 * menu.
 */
public abstract class LeftMenuActivity extends Activity implements OnCloseLeftMenuListener {
    protected AppStudioLeftMenuView mLeftMenu;

    /**
     * @return the menu section of this screen (1 store, 2 bookmark, 3 note, 4 library), 0 for none
     */
    protected abstract int getMenuIndex();

    /**
     * Sets the layout with the menu and returns the frame for this screen's content.
     */
    protected ViewGroup setMenuContentView() {
        setContentView(R.layout.main);
        mLeftMenu = (AppStudioLeftMenuView) findViewById(R.id.left_menu);
        mLeftMenu.setOnCloseLeftMenuListener(this);
        mLeftMenu.highlightActiveItem(getMenuIndex());
        getActionBar().setDisplayHomeAsUpEnabled(true);
        return (ViewGroup) findViewById(R.id.content_view);
    }

    @Override
    protected void onResume() {
        super.onResume();
        refreshMenu();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            refreshMenu();
        }
    }

    private void refreshMenu() {
        mLeftMenu.refreshMenuView(PageOrientation.getPageOrientation(getResources().getConfiguration().orientation));
    }

    @Override
    public void notifyCloseLeftMenu() {
        mLeftMenu.setVisibility(View.INVISIBLE);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            mLeftMenu.setVisibility(mLeftMenu.getVisibility() == View.VISIBLE ? View.INVISIBLE : View.VISIBLE);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
