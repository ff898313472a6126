/*
 * Fragment whose view is one layout inflated without attaching to the container, which the
 * fragment framework then attaches itself.
 */
package flipboard.gui.section;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import flipboard.activities.BaseFragment;
import app.R;

public class SectionLayoutFragment extends BaseFragment {
  
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View root = inflater.inflate(R.layout.D0, container, false);
    return root;
  }

}
