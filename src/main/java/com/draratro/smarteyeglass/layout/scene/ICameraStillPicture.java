package com.draratro.smarteyeglass.layout.scene;

import java.io.File;

/**
 * Implementations save the given image data and return the resulting file.
 */
public interface ICameraStillPicture {

	/**
	 * @param data 画像データ
	 * @return 画像ファイル
	 */
	public File saveAndScan(byte[] data);
}
