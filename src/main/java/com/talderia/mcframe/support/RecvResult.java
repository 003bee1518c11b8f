package com.talderia.mcframe.support;

public enum RecvResult
{
	/**
	 * MCEvent and ILoopCardInteraction carry one of these with each received frame.
	 */
	Success, Fault, TimeOut, Error, Exception
}
