/*
 * Lets a fragment answer a back press through one boolean-returning method.
 */
package com.jalvivex.agent.fragments;

public interface IFragmentback {
    public boolean onFragmentBackPressed();
}
