/*
 * Supplies the pages of a start pager, one StartFragment per drawable in images; with a single
 * entry the pager has exactly one page.
 */
package net.talnoria.daona.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import net.talnoria.daona.fragment.StartFragment;
import net.talnoria.daonao.R;

public class StartFragmnetAdapter extends FragmentPagerAdapter {

    private static int[] images=new int[]{
    	R.drawable.laststart
    };
    public StartFragmnetAdapter(FragmentManager fm) {
        super(fm);
    }


    @Override
    public Fragment getItem(int position) {
        // position must be below getCount, which here allows only 0.
        return StartFragment.newInstance(images[position]);
    }

    @Override
    public int getCount() {
        return images.length;
    }
}
