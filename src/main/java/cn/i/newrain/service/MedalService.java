/*
 * Loads medals. It broadcasts the cached list at once, then broadcasts and stores a fresh list
 * read on a worker thread.
 */
package cn.i.newrain.service;

import cn.i.newrain.bean.Medal;
import cn.i.newrain.exception.NewRainException;
import cn.i.newrain.service.download.MedalDownload;

import java.util.ArrayList;
import java.util.List;

public class MedalService extends AbsService{

	protected ArrayList<Medal> medals;

	@Override
	protected String intentAction() {
		return "cn.i.newrain.fragment.MedalListFragment.MEDALS_ACTION";
	}

	@Override
	protected String intentExtra() {
		return "cn.i.newrain.fragment.MedalListFragment.MEDALS";
	}
	
	public void updataMedel() {
		MedalDownload instance = MedalDownload.getInstance(config);

		medals = (ArrayList<Medal>) instance.fromJson(Medal.class);
		notifyFragment(medals);
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// Replaced from the worker thread, so getMedals returns the cached or the
					// fresh list depending on timing.
					MedalService.this.medals = (ArrayList<Medal>) instance.readFromLiLy(Medal.class);
					notifyFragment(MedalService.this.medals);
				} catch (NewRainException e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

	public List<Medal> getMedals() {
		return medals;
	}
}
