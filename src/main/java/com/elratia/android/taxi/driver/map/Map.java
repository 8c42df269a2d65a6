package com.elratia.android.taxi.driver.map;

import android.support.v4.app.Fragment;

/**
 * 地图导航（ActivityMain 的标题表里登记的页面）
 */
public class Map extends Fragment {
}
