/*
 * Generic result exposing a success flag plus typed success and failure objects.
 */
package com.jalvivex.agent.model;

public interface IResult<S,F> {
	public boolean isSuccess();
	public S getSuccessObject();
	public F getFailedObject();
}
