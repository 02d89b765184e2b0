package com.brinevan.downloadmanager;

public final class R {
  private R() {}
}
