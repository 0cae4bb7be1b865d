package mobi.ixlarel.library.core.activity;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.navigation.NavigationView;

import mobi.ixlarel.library.core.R;

/**
 * An activity with a navigation drawer over a fragment container. Every opened fragment is a
 * back-stack entry, so the first one counts as one.
 */
public class DrawerActivity extends AppCompatActivity {

    protected DrawerLayout _drawer;
    protected NavigationView _navigationView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.drawer);

        _drawer = findViewById(R.id.drawer);
        _navigationView = findViewById(R.id.navigationView);
        _navigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                return onItemSelected(item);
            }
        });
    }

    /**
     * Called for a selected drawer item; subclasses act on the item after calling this.
     */
    public boolean onItemSelected(MenuItem item) {
        closeDrawer();
        return true;
    }

    public void doMenuClick(int itemId) {
        onItemSelected(_navigationView.getMenu().findItem(itemId));
    }

    public void closeDrawer() {
        _drawer.closeDrawer(GravityCompat.START);
    }

    public void openFragment(Fragment fragment) {
        openFragment(fragment, false);
    }

    /**
     * Replaces the shown fragment, sliding the new one in when animated.
     */
    public void openFragment(Fragment fragment, boolean animated) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        if (animated) {
            transaction.setCustomAnimations(R.anim.fragment_anim_in, R.anim.fragment_anim_out, R.anim.fragment_anim_in, R.anim.fragment_anim_out);
        }
        transaction.replace(R.id.fragment_container, fragment)
                .addToBackStack(fragment.getClass().getSimpleName())
                .commit();
    }

    public void clearBackStack() {
        getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }
}
