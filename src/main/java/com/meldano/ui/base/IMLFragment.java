/*
 * Back, up and system-back hooks that MLActivity offers to attached fragments.
 */
package com.meldano.ui.base;

public interface IMLFragment {
    boolean onBackPressed();

    boolean onNavigateUpSelected();

    boolean onSystemBack();
}
