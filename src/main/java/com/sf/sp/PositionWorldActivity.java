/*
 * The comments and ratings of one position on a phone, where the position screen has no room
 * for them. It hosts PositionWorldFragment for the positionId extra and opens CommentPostFragment
 * when the fragment asks to compose.
 */
package com.sf.sp;

import android.os.Bundle;

import com.sf.sp.fragments.CommentPostFragment;
import com.sf.sp.fragments.PositionWorldFragment;
import com.sf.sp.utils.Static;

public class PositionWorldActivity extends SPAbstractActivity implements PositionWorldFragment.Callback,
        CommentPostFragment.Callback {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PositionWorldFragment fragment;
        if (savedInstanceState == null) {
            fragment = new PositionWorldFragment();
            fragment.setArguments(getIntent().getExtras());
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
        } else {
            fragment = (PositionWorldFragment) getSupportFragmentManager().findFragmentById(android.R.id.content);
        }
        fragment.setCallback(this);
    }

    @Override
    public void onCommentCompose(int positionId) {
        Bundle args = new Bundle();
        args.putInt(Static.KEY_EXTRAS_POSITION_ID, positionId);
        CommentPostFragment fragment = new CommentPostFragment();
        fragment.setArguments(args);
        fragment.setCallback(this);
        fragment.show(getSupportFragmentManager(), Static.DIALOG_IDENTIFIER);
    }

    @Override
    public void onCommentPostFinished(boolean isSent) {
        Static.closeDialog(getSupportFragmentManager());
    }
}
