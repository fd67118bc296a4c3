package com.peldelin.u12111p16178;

/**
 * What a drawn part of the interface reports once its picture is in place (or not).
 */
public enum DownloadStatus
{
	WAITING,
	SUCCESS,
	FAILED
}
