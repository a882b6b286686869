/*
 * Feeds a FragmentStatePagerAdapter from two parallel lists, so page i uses mFragments[i] and
 * mTitles[i]; mTitles must be at least as long as mFragments, or getPageTitle throws.
 */
package com.brivoto.vpn.ui

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter

class FragmentAdapter(fm: FragmentManager, val mFragments: List<Fragment>, val mTitles: List<String>) : FragmentStatePagerAdapter(fm) {

  override fun getCount(): Int {
    return mFragments.size
  }

  override fun getItem(position: Int): Fragment {
    return mFragments[position]
  }

  override fun getPageTitle(position: Int): CharSequence? {
    return mTitles[position]
  }

}
