/*
 * Base fragment that gives subclasses the position DAO from the host PositionDbDao.DaoProvider
 * activity.
 */
package com.sf.sp.fragments;

import com.actionbarsherlock.app.SherlockFragment;
import com.sf.sp.dao.PositionDbDao;

public abstract class SPAbstractFragment extends SherlockFragment {

	public SPAbstractFragment(){
	}
	
	public PositionDbDao getDao(){
		return ((PositionDbDao.DaoProvider)getActivity()).getDao();
	}
}
