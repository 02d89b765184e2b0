package com.fendenex.shortcuts;

public final class R {
  private R() {}
}
