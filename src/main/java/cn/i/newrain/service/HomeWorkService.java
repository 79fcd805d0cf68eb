package cn.i.newrain.service;

import cn.i.newrain.bean.HomeWork;
import cn.i.newrain.exception.NewRainException;
import cn.i.newrain.service.download.HomeWorkDownload;

import java.util.ArrayList;
import java.util.List;

public class HomeWorkService extends AbsService {
	
	protected ArrayList<HomeWork> homeWorks;
	@Override
	protected String intentExtra() {
		return "WordWorkFragment.workwords";
	}

	@Override
	protected String intentAction() {
		return "WordWorkFragment.WORD_WORK_ACRION";
	}
	
	/**
	 * Broadcasts twice: first the cached JSON result right away, then the remote result from a
	 * worker thread started after it. The returned list is the latest one held.
	 */
	public List<HomeWork> howeWorks() {
		HomeWorkDownload instance = HomeWorkDownload.getInstance(config);
		homeWorks = (ArrayList<HomeWork>) instance.fromJson(HomeWork.class);
		notifyFragment(homeWorks);
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// The cast requires readFromLiLy to return an ArrayList.
					HomeWorkService.this.homeWorks = (ArrayList<HomeWork>) instance.readFromLiLy();
					notifyFragment(homeWorks);
				} catch (NewRainException e) {
					e.printStackTrace();
				}
			}
		}).start();
		return homeWorks;
	}
}
