package com.garsavex.models;

import java.io.Serializable;

/**
 * An installed guide.
 */
public class Guide implements Serializable {
}
