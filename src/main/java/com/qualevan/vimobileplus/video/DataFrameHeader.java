package com.qualevan.vimobileplus.video;

//
// Data frame
//

public class DataFrameHeader
{

	public byte KeyFlag;		// 1:Keyフレーム、2～8の合計7bitは予約
	public int TotalLength;		// フレームヘッダー＋データの全長
	public short MotionTime;	// 動き検知時間（1/10秒単位）
	public int CameraID;		// カメラＩＤ
	public short FrameWidth;	// フレームの幅（Keyフレームの場合のみ有効）
	public short FrameHeight;	// フレームの高さ（Keyフレームの場合のみ有効）
	public byte StreamingMode;		// ストリーミングモード　JPEG=＞１  VMC=＞2

	/**
	 * Matches the fields above: 1+4+2+4+2+2+1 = 16 bytes.
	 */
	public final int HeaderSize = 16;	// このヘッダーの大きさ（バイト）

	/*
	 *  デフォルトコンストラクタ
	 */
	public DataFrameHeader()
	{
	}

	/*
	 *  キーフレームかどうか
	 *  @return	true:キーフレームデータ	false:リアルフレームデータ
	 */
	public boolean IsKey()
	{
		// Only bit 0 (bit 1 counted from 1) is tested. For example, KeyFlag 0x05 gives true here
		// and also true for IsTrue(3).
		return 1 == (KeyFlag & 0x01);
	}

	/*
	 *  キーフレームに設定
	 *  @param	isKey	true:キーフレーム	false:リアルフレーム
	 */
	public void SetKey(boolean isKey)
	{
		if (isKey) {
			KeyFlag |= 0x01;
		} else {
			KeyFlag &= ~0x01;
		}
	}
	/*
	 *  真偽をチェック
	 * @param int 2～8
	 * @return	true:ON false:OFF
	 */
	public boolean IsTrue(int bit)
	{
		return 1 == ((KeyFlag >> (bit - 1)) & 0x01);
	}

	/*
	 *  真偽をセット
	 * @param	int 2～8
	 */
	public void SetTrue(int bit, boolean isTrue)
	{
		int mask = (isTrue ? 1 : 0) << (bit - 1);// bitビット目のみ立てた値（isTrueがfalseなら0）
		if (isTrue) {
			// Bits are counted from 1 like the key bit, so 2 to 8 fit the byte. SetTrue(3, true) on
			// 0x01 gives 0x05.
			KeyFlag |= mask;
		} else {
			KeyFlag &= ~(1 << (bit - 1));
		}
	}

};
