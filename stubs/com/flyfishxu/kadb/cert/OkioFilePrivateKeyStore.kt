// Stand-in for the Kadb library's file key store: names the file that holds the private key.
package com.flyfishxu.kadb.cert

import okio.Path

class OkioFilePrivateKeyStore(val path: Path)
