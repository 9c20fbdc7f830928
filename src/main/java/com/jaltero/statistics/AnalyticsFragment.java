package com.jaltero.statistics;

import android.support.v4.app.Fragment;

/**
 * 所有页面碎片的基类（support Fragment），统计服务不在本工程内
 */
public abstract class AnalyticsFragment extends Fragment {
}
