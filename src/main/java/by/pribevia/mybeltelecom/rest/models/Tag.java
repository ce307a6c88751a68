package by.pribevia.mybeltelecom.rest.models;

import java.io.Serializable;

/**
 * One entry of the contract's "tags" list. No field of it is read.
 */
public class Tag implements Serializable {
}
