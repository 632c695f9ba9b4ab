/*
 * Gives PagedView's page-selection callback a top-level name, adding no methods.
 */
package com.ixrazo.commons.view;

public interface PageListener extends PagedView.OnPageChangeListener { }
