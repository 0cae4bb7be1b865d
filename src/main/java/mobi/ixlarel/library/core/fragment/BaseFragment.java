package mobi.ixlarel.library.core.fragment;

import androidx.fragment.app.Fragment;

/**
 * Base of the fragments that DrawerActivity opens in its container.
 */
public class BaseFragment extends Fragment {
}
