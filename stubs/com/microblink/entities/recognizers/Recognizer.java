// Stand-in for the ID-scanning SDK's Recognizer: it holds the result of the last scan.
package com.microblink.entities.recognizers;

import android.os.Bundle;

public abstract class Recognizer<R extends Recognizer.Result> {
  private R mResult;

  protected abstract R createResult(Bundle data);

  public R getResult() {
    return mResult;
  }

  void loadResult(Bundle data) {
    mResult = createResult(data == null ? new Bundle() : data);
  }

  public abstract static class Result {
    public enum State { Empty, Uncertain, Valid }

    private final State mState;

    protected Result(Bundle data) {
      mState = State.valueOf(data.getString("state", State.Empty.name()));
    }

    public State getResultState() {
      return mState;
    }
  }
}
