package cn.i.newrain.util;

import cn.i.newrain.bean.Mp3;

import java.io.File;
import java.util.List;

public class Mp3DeleteUtil {

	/**
	 * The file is deleted first; the index is then rewritten without every entry whose local path
	 * matches.
	 */
	public static void deleteFile(String localPath) {
		FileUtil.deleteFile(localPath);
		String jsonPath = AndroidUtil.getStoreDir() + AndroidUtil.SPRC
				+ "newrain.json";

		// A missing or unreadable index gives null, and there is then no entry to remove.
		List<Mp3> mp3s = JsonUtil.json2List(new File(jsonPath), Mp3.class);
		if (mp3s == null) {
			return;
		}
		for (int i = 0; i < mp3s.size(); i++) {
			if (localPath.equals(mp3s.get(i).getLocalPath())) {
				mp3s.remove(mp3s.get(i));
				// Steps back so the element shifted into slot i is checked too; without it
				// adjacent duplicates would survive.
				i--;
			}
		}
		String bean2Json = JsonUtil.bean2Json(mp3s);
		FileUtil.writeFile(jsonPath, bean2Json);
	}

}
