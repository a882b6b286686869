package com.brivoto.vpn.fuzzysearch;

import java.util.List;

/**
 * An item the fuzzy search can match: its label, and the pinyin keys made from it.
 * Declared in Java so Kotlin callers can read both as properties (item.sourceKey).
 */
public interface IFuzzySearchItem {
    String getSourceKey();

    List<String> getFuzzyKey();
}
