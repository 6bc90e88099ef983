package com.zalderia.blueprint.storage;

import java.util.UUID;

/**
 * Makes globally unique ids (row guids, file names of captured media).
 */
public class GuidController {

	/**
	 * @return a random UUID as 32 lower-case hex digits
	 */
	public static String newGuid() {
		return UUID.randomUUID().toString().replace("-", "");
	}
}
