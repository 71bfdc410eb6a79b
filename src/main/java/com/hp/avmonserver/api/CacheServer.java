package com.hp.avmonserver.api;

/**
 * The cache server MoCache may be wired to; nothing calls it.
 */
public class CacheServer {
}
