package com.evmero.upgrade.Objects;

/**
 * One entry of a Versions list.
 */
public class Version {
}
