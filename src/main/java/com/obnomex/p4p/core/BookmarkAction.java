package com.obnomex.p4p.core;

public abstract class BookmarkAction extends ExecutorTask{

  /**
   * Runs perform() as the executor task body.
   */
  @Override
  public void execute2() {perform();}

  /**
   * The action's body is its execute().
   */
  @Override
  public void perform() {execute();}

}
