package com.hp.avmon.alserver.entity;

import java.io.Serializable;

/**
 * A task of the AL server; crosses RMI in IAlServerRemoteService.
 */
public class AlTask implements Serializable {
	private static final long serialVersionUID = 1L;
}
