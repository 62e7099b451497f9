/* NFC protocol library: written with the NFC issue. */
