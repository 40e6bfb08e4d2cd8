/*
 * Three output levels, declared in the order NORMAL, VERBOSE, QUIET, which fixes their ordinals.
 */
package com.galletec.jMFB;

enum Verbosity {

    NORMAL, VERBOSE, QUIET
}
