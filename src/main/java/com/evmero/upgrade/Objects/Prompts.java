package com.evmero.upgrade.Objects;

/**
 * The Prompts container element of the upgrade server's answer; its Prompt children are read
 * one by one.
 */
public class Prompts {
}
