/*
 * Stand-in for the file server of the database host, which can't be had here (see README): the
 * default policy, which the stand-in has nothing to apply for.
 */
package com.matrixone.fcs.mcs;

/**
 * The default policy of the file URLs.
 */
public class FileURLDefaultPolicy {
}
