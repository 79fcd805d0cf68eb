/*
 * Loads learn-status records. It first broadcasts the locally cached list, then broadcasts a fresh
 * list read on a background thread.
 */
package cn.i.newrain.service;

import cn.i.newrain.bean.LearnStatus;
import cn.i.newrain.exception.NewRainException;
import cn.i.newrain.service.download.LearnStatusDownload;

import java.util.ArrayList;
import java.util.List;

public class LearnStatusService extends AbsService {

	private ArrayList<LearnStatus> learnStatus;

	/**
	 * Sends cached data at once, then fresher data when the background read, started after it,
	 * finishes.
	 */
	public void updataLearnStatus() {
		LearnStatusDownload instance = LearnStatusDownload.getInstance(config);

		// The cached list is sent first so the fragment has data before the slower read finishes.
		learnStatus = (ArrayList<LearnStatus>) instance.fromJson(LearnStatus.class);
		notifyFragment(learnStatus);
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// The field is replaced from the worker thread, so getLearnStatus may return
					// either the cached or the fresh list.
					LearnStatusService.this.learnStatus = (ArrayList<LearnStatus>) instance.readFromLiLy(LearnStatus.class);
					notifyFragment(LearnStatusService.this.learnStatus);
				} catch (NewRainException e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

	public List<LearnStatus> getLearnStatus() {
		return learnStatus;
	}

	@Override
	protected String intentExtra() {
		return "LearnStatusFragment.learns";
	}

	@Override
	protected String intentAction() {
		return "LearnStatusFragment.action";
	}

	/**
	 * Reads cached records for one date only; nothing is stored or broadcast.
	 */
	public List<LearnStatus> getLearnStatus(String date) {
		LearnStatusDownload learnStatusUtil = LearnStatusDownload.getInstance(config);
		return learnStatusUtil.fromJson(date);
	}

}
