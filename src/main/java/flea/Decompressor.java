/*
 * Decodes a compressed byte stream into a caller-supplied array. decompress sets up a fresh
 * DecoderState and calls decompressBlocks, which for each block reads header bits, builds
 * per-group canonical Huffman tables with buildHuffmanTable, decodes move-to-front and run-length
 * symbols into the static blockBuffer, links that buffer for a Burrows–Wheeler inverse and hands
 * off to emitRuns, which expands byte runs into the output. Every bit is read through readBits, so
 * the calls must follow stream order. A value that fails a check makes decompressBlocks return
 * early, keeping whatever was already written.
 */
package flea;

public class Decompressor {
    /**
     * Reads the next 8 bits from the bit buffer, which need not be byte-aligned in the input.
     */
    static byte readByte(DecoderState state) {
        return (byte) readBits(8, state);
    }

    /**
     * Decodes blocks one after another until the marker byte 23 is read, a check fails, or
     * emitRuns stops before the end of a block because output space ran out. The group* locals
     * cache the tables of the current 50-symbol group so the decoding loops avoid repeated
     * two-level lookups.
     */
    static void decompressBlocks(DecoderState state) {
        int[] groupLimit = null;
        int groupMinLen = 0;
        int[] groupBase = null;
        int[] groupPerm = null;
        // Block size is fixed at one unit, so blockBuffer and nblockMAX allow 100000 symbols; the
        // static buffer is allocated on first use and reused by every later call and instance.
        state.blockSize100k = 1;
        if (DecoderState.blockBuffer == null)
            DecoderState.blockBuffer = new int[100000 * state.blockSize100k];
        boolean blockDone = true;
        // blockDone is true only after the previous block was written out completely, the one case
        // in which reading another block makes sense.
        while (blockDone) {
            byte b = readByte(state);
            // A first byte of 23 ends the stream; any other value begins a block.
            if (b == 23) {
                return;
            } else {
                // skip the rest of the block header
                b = readByte(state);
                b = readByte(state);
                b = readByte(state);
                b = readByte(state);
                b = readByte(state);
                state.blockCount++;

                // Four more bytes are read and discarded.
                b = readByte(state);
                b = readByte(state);
                b = readByte(state);
                b = readByte(state);

                // One flag bit; when it is set only a message is printed and decoding goes on
                // unchanged.
                if (readBit(state) != 0)
                    state.randomised = true;
                else
                    state.randomised = false;
                if (state.randomised)
                    System.out.println("PANIC! RANDOMISED BLOCK!");
                // origPtr is built big-endian from three bytes; masking with 255 keeps a negative
                // byte from filling the high bits with ones. Example: bytes 0, 1, 2 give 258.
                state.origPtr = 0;
                byte pb = readByte(state);
                state.origPtr = (state.origPtr << 8) | pb & 255;
                pb = readByte(state);
                state.origPtr = (state.origPtr << 8) | pb & 255;
                pb = readByte(state);
                state.origPtr = (state.origPtr << 8) | pb & 255;
                // Two-level map of used byte values: 16 bits say which ranges of 16 values occur,
                // then 16 more bits follow only for each range that does.
                for (int i = 0; i < 16; i++) {
                    if (readBit(state) == 1)
                        state.inUseGroups[i] = true;
                    else
                        state.inUseGroups[i] = false;
                }

                // Cleared first because ranges whose group bit is 0 are never written below, so
                // values from an earlier block would otherwise remain.
                for (int i = 0; i < 256; i++)
                    state.inUse[i] = false;
                for (int i = 0; i < 16; i++) {
                    if (state.inUseGroups[i] == true) {
                        for (int j = 0; j < 16; j++) {
                            if (readBit(state) == 1)
                                state.inUse[i * 16 + j] = true;
                        }
                    }
                }
                // Must run after the map is read and before alphaSize, which depends on numInUse.
                readSymbolMap(state);
                // Symbols are RUNA (0), RUNB (1), move-to-front positions 1 to numInUse-1 sent as
                // 2 to numInUse, and end of block at numInUse+1, giving numInUse+2 in all.
                int alphaSize = state.numInUse + 2;
                int nGroups = readBits(3, state);
                int nSelectors = readBits(15, state);
                // Two to six tables are allowed, and the selector count must fit the arrays sized
                // from maxSelectors; otherwise decoding stops.
                if (nGroups < 2 || nGroups > state.maxGroups || nSelectors < 1
                        || nSelectors > state.selectors.length)
                    return;

                // Each selector is sent as a run of 1 bits ended by a 0, giving a move-to-front
                // index that must stay below nGroups.
                for (int i = 0; i < nSelectors; i++) {
                    int j = 0;
                    while (readBit(state) != 0) {
                        j++;
                        if (j >= nGroups)
                            return;
                    }
                    state.selectorMtf[i] = (byte) j;
                }
                // Undoes the move-to-front on selectors: pos starts as 0..nGroups-1, and each
                // index takes the entry there, shifts the entries before it up one and puts it in
                // front. Example: indexes 1, 1 with pos [0,1,2] select table 1, then table 0.
                byte[] pos = new byte[6];
                for (byte group = 0; group < nGroups; group++)
                    pos[group] = group;
                for (int i = 0; i < nSelectors; i++) {
                    byte vv = state.selectorMtf[i];
                    byte tmp = pos[vv];
                    for (; vv > 0; vv--)
                        pos[vv] = pos[vv - 1];
                    pos[0] = tmp;
                    state.selectors[i] = tmp;
                }
                // Code lengths are delta coded per table: a 5-bit start value, then for each
                // symbol bit pairs where 10 adds one and 11 subtracts one, ended by a single 0.
                // Every length must end within 1..20.
                for (int t = 0; t < nGroups; t++) {
                    int curr = readBits(5, state);
                    for (int i = 0; i < alphaSize; i++) {
                        while (readBit(state) != 0) {
                            if (readBit(state) == 0) {
                                curr++;
                                continue;
                            }
                            curr--;
                        }
                        if (curr < 1 || curr > 20)
                            return;
                        state.codeLengths[t][i] = (byte) curr;
                    }
                }

                // The shortest and longest lengths of each table bound the table build; minLens
                // also gives the first read width whenever a group selects this table.
                for (int t = 0; t < nGroups; t++) {
                    byte minLen = 32;
                    byte maxLen = 0;
                    for (int i = 0; i < alphaSize; i++) {
                        if (state.codeLengths[t][i] > maxLen)
                            maxLen = state.codeLengths[t][i];
                        if (state.codeLengths[t][i] < minLen)
                            minLen = state.codeLengths[t][i];
                    }
                    buildHuffmanTable(state.limit[t], state.base[t],
                            state.perm[t], state.codeLengths[t], minLen,
                            maxLen, alphaSize);
                    state.minLens[t] = minLen;
                }
                int EOB = state.numInUse + 1;
                int nblockMAX = 100000 * state.blockSize100k;
                int groupNo = -1;
                int groupPos = 0;

                // Counts per byte value, used later as the bucket sizes for the inverse transform.
                for (int i = 0; i <= 255; i++)
                    state.symbolCounts[i] = 0;

                // Lays out 256 move-to-front entries as 16 ranges of 16 at the top of the
                // 4096-byte window, range 0 lowest, with mtfBase[r] the start of range r. Entries
                // are indexes into seqToUnseq, starting as 0..255 in order; the free space below
                // range 0 lets an entry move to the front without shifting the whole list.
                int listPos = state.windowSize - 1;
                for (int range = 15; range >= 0; range--) {
                    for (int index = 15; index >= 0; index--) {
                        state.mtfList[listPos] = (byte) (range * 16 + index);
                        listPos--;
                    }
                    state.mtfBase[range] = listPos + 1;
                }
                // The first symbol is decoded before the main loop; groupPos starts at 0, so this
                // always loads the table of selector 0.
                int nblock = 0;
                if (groupPos == 0) {
                    groupNo++;
                    groupPos = state.groupSize;
                    byte gSel = state.selectors[groupNo];
                    groupMinLen = state.minLens[gSel];
                    groupLimit = state.limit[gSel];
                    groupPerm = state.perm[gSel];
                    groupBase = state.base[gSel];
                }
                groupPos--;
                // Canonical decoding: read the shortest code length, then append one bit at a time
                // while the value exceeds the largest code of that length; needing more than 20
                // bits stops decoding.
                int codeLen = groupMinLen;
                int code = readBits(codeLen, state);
                while (code > groupLimit[codeLen]) {
                    if (codeLen >= 20)
                        return;
                    codeLen++;
                    code = (code << 1) | readBit(state);
                }

                // The offset into perm must name a real symbol, otherwise decoding stops.
                if (code - groupBase[codeLen] < 0 || code - groupBase[codeLen] >= alphaSize)
                    return;
                int nextSym = groupPerm[code - groupBase[codeLen]];

                // Every branch decodes the following symbol at its end so this condition sees it.
                while (nextSym != EOB) {
                    if (nextSym == state.runA || nextSym == state.runB) {
                        // RUNA and RUNB give a run length in bijective base 2, lowest digit first:
                        // RUNA adds weight, RUNB adds twice weight, and weight doubles each step.
                        // n starts at -1 and gets one added after the loop, so the sum is the
                        // length. Example: RUNA gives 1, RUNB gives 2, RUNA RUNA gives 1+2 = 3,
                        // RUNB RUNA gives 2+2 = 4.
                        int n = -1;
                        int weight = 1;

                        do {
                            if (nextSym == state.runA)
                                n = n + 1 * weight;
                            else if (nextSym == state.runB)
                                n = n + 2 * weight;
                            weight = weight * 2;
                            // Every 50 symbols the next selector picks a new table; running past
                            // the last selector stops decoding.
                            if (groupPos == 0) {
                                groupNo++;
                                if (groupNo >= nSelectors)
                                    return;
                                groupPos = state.groupSize;
                                byte gSel = state.selectors[groupNo];
                                groupMinLen = state.minLens[gSel];
                                groupLimit = state.limit[gSel];
                                groupPerm = state.perm[gSel];
                                groupBase = state.base[gSel];
                            }
                            groupPos--;
                            int nextLen = groupMinLen;
                            int nextCode = readBits(nextLen, state);
                            while (nextCode > groupLimit[nextLen]) {
                                if (nextLen >= 20)
                                    return;
                                nextLen++;
                                nextCode = (nextCode << 1) | readBit(state);
                            }
                            if (nextCode - groupBase[nextLen] < 0 || nextCode - groupBase[nextLen] >= alphaSize)
                                return;
                            nextSym = groupPerm[nextCode - groupBase[nextLen]];
                        } while (nextSym == state.runA || nextSym == state.runB);
                        n++;
                        // The run must fit the space left in blockBuffer, which also rejects a
                        // length that overflowed to negative.
                        if (n < 0 || n > nblockMAX - nblock)
                            return;
                        // A run repeats the byte at the front of the move-to-front list and leaves
                        // the list unchanged.
                        byte ch = state.seqToUnseq[state.mtfList[state.mtfBase[0]] & 0xff];
                        state.symbolCounts[ch & 0xff] += n;
                        while (n > 0) {
                            DecoderState.blockBuffer[nblock] = ch & 0xff;
                            nblock++;
                            n--;
                        }
                    } else {
                        // nn2 is the move-to-front position of the symbol; the entry found there
                        // moves to the front.
                        int nn2 = nextSym - 1;
                        int pp2;
                        byte uc2;
                        // Within the first range the entries before it shift up one place, four at
                        // a time and then singly, and the entry goes to mtfBase[0].
                        if (nn2 < 16) {
                            pp2 = state.mtfBase[0];
                            uc2 = state.mtfList[pp2 + nn2];
                            while (nn2 > 3) {
                                int z = pp2 + nn2;
                                state.mtfList[z] = state.mtfList[z - 1];
                                state.mtfList[z - 1] = state.mtfList[z - 2];
                                state.mtfList[z - 2] = state.mtfList[z - 3];
                                state.mtfList[z - 3] = state.mtfList[z - 4];
                                nn2 = nn2 - 4;
                            }
                            while (nn2 > 0) {
                                state.mtfList[pp2 + nn2] = state.mtfList[pp2
                                        + nn2 - 1];
                                nn2--;
                            }
                            state.mtfList[pp2] = uc2;
                        } else {
                            // Further back: shift within range lno to close the gap, then for each
                            // earlier range move its last entry to the front of the next range by
                            // lowering that range's start, so each range keeps 16 entries; range 0
                            // finally grows down by one to take the moved entry. Example: nn2 = 37
                            // gives range 2, offset 5.
                            int lno = nn2 / 16;
                            int off2 = nn2 % 16;
                            pp2 = state.mtfBase[lno] + off2;
                            uc2 = state.mtfList[pp2];
                            while (pp2 > state.mtfBase[lno]) {
                                state.mtfList[pp2] = state.mtfList[pp2 - 1];
                                pp2--;
                            }
                            state.mtfBase[lno]++;
                            while (lno > 0) {
                                state.mtfBase[lno]--;
                                state.mtfList[state.mtfBase[lno]] = state.mtfList[state.mtfBase[lno - 1]
                                        + 16 - 1];
                                lno--;
                            }
                            state.mtfBase[0]--;
                            state.mtfList[state.mtfBase[0]] = uc2;
                            // When range 0 reaches the bottom of the window, all 256 entries are
                            // copied back to the top in their current order and the starts
                            // recomputed, restoring free space below range 0.
                            if (state.mtfBase[0] == 0) {
                                int newPos = state.windowSize - 1;

                                for (int range = 15; range >= 0; range--) {
                                    for (int index = 15; index >= 0; index--) {
                                        state.mtfList[newPos] = state.mtfList[state.mtfBase[range]
                                                + index];
                                        newPos--;
                                    }
                                    state.mtfBase[range] = newPos + 1;
                                }
                            }
                        }
                        // A literal needs one free slot in blockBuffer.
                        if (nblock >= nblockMAX)
                            return;
                        // The block stores the real byte value, looked up through seqToUnseq, and
                        // counts it.
                        state.symbolCounts[state.seqToUnseq[uc2 & 0xff] & 0xff]++;
                        DecoderState.blockBuffer[nblock] = state.seqToUnseq[uc2 & 0xff] & 0xff;
                        nblock++;
                        if (groupPos == 0) {
                            groupNo++;
                            if (groupNo >= nSelectors)
                                return;
                            groupPos = state.groupSize;
                            byte gSel = state.selectors[groupNo];
                            groupMinLen = state.minLens[gSel];
                            groupLimit = state.limit[gSel];
                            groupPerm = state.perm[gSel];
                            groupBase = state.base[gSel];
                        }
                        groupPos--;
                        int nextLen = groupMinLen;
                        int nextCode = readBits(nextLen, state);
                        while (nextCode > groupLimit[nextLen]) {
                            if (nextLen >= 20)
                                return;
                            nextLen++;
                            nextCode = (nextCode << 1) | readBit(state);
                        }
                        if (nextCode - groupBase[nextLen] < 0 || nextCode - groupBase[nextLen] >= alphaSize)
                            return;
                        nextSym = groupPerm[nextCode - groupBase[nextLen]];
                    }
                }

                // origPtr must index a stored symbol, else the block is rejected.
                if (state.origPtr >= nblock)
                    return;

                state.pendingRun = 0;
                state.lastByte = 0;
                // cumulative[c] becomes the number of bytes smaller than c, the first slot of c's
                // bucket in sorted order. Example: counts a=2, b=1 put the a entries at 0 and 1
                // and b at 2.
                state.cumulative[0] = 0;
                for (int i = 1; i <= 256; i++)
                    state.cumulative[i] = state.symbolCounts[i - 1];
                for (int i = 1; i <= 256; i++)
                    state.cumulative[i] += state.cumulative[i - 1];
                // For each position i, the next slot of its byte's bucket receives i in bits 8 and
                // up while keeping its own byte in bits 0-7; this builds the forward links of the
                // inverse Burrows–Wheeler transform in one pass inside blockBuffer.
                for (int i = 0; i < nblock; i++) {
                    byte ch = (byte) (DecoderState.blockBuffer[i] & 0xff);
                    DecoderState.blockBuffer[state.cumulative[ch & 0xff]] |= i << 8;
                    state.cumulative[ch & 0xff]++;
                }
                // Start from the link stored at origPtr, then fetch the first byte; outCount
                // counts bytes taken and reaches blockLength + 1 once the block is used up.
                state.tPos = DecoderState.blockBuffer[state.origPtr] >> 8;
                state.outCount = 0;
                state.tPos = DecoderState.blockBuffer[state.tPos];
                // lastSym holds a sign-extended byte, as emitRuns does for each fetched byte, so
                // equal byte values compare equal.
                state.lastSym = (byte) (state.tPos & 0xff);
                state.tPos >>= 8;
                state.outCount++;

                state.blockLength = nblock;

                emitRuns(state);

                // Only a block emitted completely, with no run still pending, lets the outer loop
                // read another; otherwise output space ran out and decoding ends.
                if (state.outCount == state.blockLength + 1
                        && state.pendingRun == 0) {
                    blockDone = true;
                } else {
                    blockDone = false;
                }
            }
        }
    }

    /**
     * Walks the links in blockBuffer from tPos, writing bytes while undoing the last run-length
     * step: after four equal bytes the next symbol is a repeat count, so four copies plus count b
     * become b+4 copies. pendingRun is the number of copies of lastByte still to write, and
     * lastSym is the byte fetched but not yet written. It works on local copies of the cursor
     * fields and stores them back at the end.
     */
    static void emitRuns(DecoderState state) {
        byte lastByte = state.lastByte;
        int nblockUsed = state.outCount;
        int pendingRun = state.pendingRun;
        int lastSym = state.lastSym;
        int[] s_tt = DecoderState.blockBuffer;
        int c_tPos = state.tPos;
        byte[] c_dest = state.output;
        int c_destPos = state.outputOffset;
        int c_avail = state.outputAvail;
        int orig_avail = c_avail;
        int cnt;
        emit: for (;;) {
            // Writes pending copies of lastByte; if space runs out first, the remainder stays in
            // pendingRun and the method stops.
            if (pendingRun > 0) {
                for (;;) {
                    if (c_avail != 0) {
                        if (pendingRun != 1) {
                            c_dest[c_destPos] = lastByte;
                            pendingRun--;
                            c_destPos++;
                            c_avail--;
                            continue;
                        }
                        if (c_avail != 0) {
                            c_dest[c_destPos] = lastByte;
                            c_destPos++;
                            c_avail--;
                            break;
                        }
                        pendingRun = 1;
                    }
                    break emit;
                }
            }
            int next0;
            // Single-byte loop: each step writes the previous byte and fetches the next; two equal
            // bytes leave it to count a run, and reaching blockLength + 1 ends the block with
            // nothing pending.
            cnt = 1;
            while (cnt != 0) {
                cnt = 0;
                if (nblockUsed == state.blockLength + 1) {
                    pendingRun = 0;
                    break emit;
                }
                lastByte = (byte) lastSym;
                int tGet = s_tt[c_tPos];
                next0 = (byte) (tGet & 0xff);
                c_tPos = tGet >> 8;
                nblockUsed++;
                if (next0 != lastSym) {
                    lastSym = next0;
                    if (c_avail != 0) {
                        c_dest[c_destPos] = lastByte;
                        c_destPos++;
                        c_avail--;
                        cnt = 1;
                        continue;
                    }
                    break;
                } else {
                    // An equal byte at the very end of the block is written as a plain byte rather
                    // than starting a run.
                    if (nblockUsed != state.blockLength + 1)
                        break;
                    if (c_avail != 0) {
                        c_dest[c_destPos] = lastByte;
                        c_destPos++;
                        c_avail--;
                        cnt = 1;
                        continue;
                    }
                    break;
                }
            }

            // Two equal bytes seen, so fetch a third and a fourth. A different byte ends the run
            // at 2 or 3 copies, written on the next pass through the top; four equal bytes make
            // the following symbol the count. Example: A A A A then count 2 give pendingRun 6.
            pendingRun = 2;
            {
                int tGet = s_tt[c_tPos];
                next0 = (byte) (tGet & 0xff);
                c_tPos = tGet >> 8;
                nblockUsed++;
                if (nblockUsed != state.blockLength + 1) {
                    if (next0 != lastSym) {
                        lastSym = next0;
                        continue;
                    } else {
                        pendingRun = 3;
                        tGet = s_tt[c_tPos];
                        next0 = (byte) (tGet & 0xff);
                        c_tPos = tGet >> 8;
                        nblockUsed++;
                    }
                    if (nblockUsed != state.blockLength + 1) {
                        if (next0 != lastSym)
                            lastSym = next0;
                        else {
                            tGet = s_tt[c_tPos];
                            byte b = (byte) (tGet & 0xff);
                            c_tPos = tGet >> 8;
                            nblockUsed++;
                            // The byte after the count is fetched ahead as the next lastSym.
                            pendingRun = (b & 0xff) + 4;
                            tGet = s_tt[c_tPos];
                            lastSym = (byte) (tGet & 0xff);
                            c_tPos = tGet >> 8;
                            nblockUsed++;
                        }
                    }
                }
            }
        }
        // output buffer full or block done: save the decoder state and stop
        int i = orig_avail - c_avail;
        // Written bytes are added to bytesOut; a total smaller than before means the int wrapped,
        // which bytesOutWraps counts.
        int before = state.bytesOut;
        state.bytesOut += i;
        if (state.bytesOut < before)
            state.bytesOutWraps++;
        state.lastByte = lastByte;
        state.pendingRun = pendingRun;
        state.outCount = nblockUsed;
        state.lastSym = lastSym;
        DecoderState.blockBuffer = s_tt;
        state.tPos = c_tPos;
        state.output = c_dest;
        state.outputOffset = c_destPos;
        state.outputAvail = c_avail;
    }

    /**
     * Packs the used byte values in ascending order, so seqToUnseq[k] is the k-th used value.
     * Example: only 'a' and 'c' used gives ['a', 'c'] and numInUse 2.
     */
    static void readSymbolMap(DecoderState state) {
        state.numInUse = 0;
        for (int i = 0; i < 256; i++) {
            if (state.inUse[i]) {
                state.seqToUnseq[state.numInUse] = (byte) i;
                state.numInUse++;
            }
        }
    }

    static byte readBit(DecoderState state) {
        return (byte) readBits(1, state);
    }

    /**
     * Builds canonical Huffman decode tables for one group: perm lists symbols by length and then
     * by number, limit[len] is the largest code of that length, and base[len] is subtracted from a
     * code of that length to index perm. Example: lengths {1,2,2} give perm [0,1,2], codes 0, 2
     * and 3, limit[1] = 0, limit[2] = 3 and base[2] = 1, so code 3 maps to perm[2].
     */
    static void buildHuffmanTable(int[] limit, int[] base, int[] perm, byte[] length, int minLen,
            int maxLen, int alphaSize) {
        int i;
        int b;
        int pp = 0;
        for (b = minLen; b <= maxLen; b++)
            for (i = 0; i < alphaSize; i++)
                if (length[i] == b) {
                    perm[pp] = i;
                    pp++;
                }
        // base[i] first counts symbols of length i-1; after the prefix sum it holds the number of
        // symbols shorter than i. The 23 entries cover lengths up to maxCodeLen.
        for (i = 0; i < 23; i++)
            base[i] = 0;
        for (i = 0; i < alphaSize; i++)
            base[length[i] + 1]++;
        for (i = 1; i < 23; i++)
            base[i] += base[i - 1];
        for (i = 0; i < 23; i++)
            limit[i] = 0;
        int pos = 0;
        // pos walks through code values: adding the count of length i moves past that length's
        // codes, and the left shift turns the next free code into the first code one bit longer.
        for (i = minLen; i <= maxLen; i++) {
            pos += base[i + 1] - base[i];
            limit[i] = pos - 1;
            pos <<= 1;
        }
        // Rebases so code - base[i] equals the perm index: the first code of length i is 2 *
        // (limit[i-1] + 1), and its perm index is the number of shorter symbols.
        for (i = minLen + 1; i <= maxLen; i++)
            base[i] = ((limit[i - 1] + 1) << 1) - base[i];
    }

    /**
     * Decodes input from inputOffset into output from index 0 and returns the number of bytes
     * written, outputAvail less the space left; a stream that fails a check returns only what was
     * written before the failure.
     */
    public static int decompress(byte[] output, int outputAvail,
            byte[] input, int inputAvail, int inputOffset) {
        DecoderState state = new DecoderState();
        state.input = input;
        state.inputOffset = inputOffset;
        state.output = output;
        state.outputOffset = 0;
        state.inputAvail = inputAvail;
        state.outputAvail = outputAvail;
        state.bitCount = 0;
        state.bitBuffer = 0;
        state.inputCount = 0;
        state.inputWraps = 0;
        state.bytesOut = 0;
        state.bytesOutWraps = 0;
        state.blockCount = 0;

        decompressBlocks(state);

        return (outputAvail - state.outputAvail);
    }

    /**
     * Returns the next n bits, most significant first. Whole bytes are appended below the buffered
     * bits until at least n are held, and the result is the top n of the bitCount valid bits.
     * Example: with bits 101 buffered and n = 2, it returns 2 and keeps the final 1.
     */
    static int readBits(int n, DecoderState state) {
        while (state.bitCount < n) {
            int inp = state.input[state.inputOffset] & 0xff;
            state.bitBuffer = (state.bitBuffer << 8) | inp;
            state.bitCount += 8;
            state.inputOffset++;
            state.inputAvail--;
            state.inputCount++;
            // inputCount wrapping around to 0 is counted in inputWraps.
            if (state.inputCount == 0)
                state.inputWraps++;
        }
        // Bits above the valid ones were consumed earlier and are dropped by the mask; n = 0
        // returns 0.
        int mask = (1 << n) - 1;
        int v = (state.bitBuffer >> (state.bitCount - n)) & mask;
        state.bitCount -= n;
        return v;
    }
}
