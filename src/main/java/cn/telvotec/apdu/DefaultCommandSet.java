/*
 * Fills every CommandSet field with fixed ApduSpec codes; each list keeps its specs in the order
 * they were added, and the four container-file specs get codes of their own.
 */
package cn.telvotec.apdu;

import cn.telvotec.apdu.model.ApduSpec;

import java.util.ArrayList;

public final class DefaultCommandSet extends CommandSet {
    public DefaultCommandSet() {
        super();

        // -1: the container count has not been read yet.
        containerCount = -1;
        containerHeaderFile = new ApduSpec();
        containerHeaderFile.code = 0xFFE;

        containerMapFile = new ApduSpec();
        containerMapFile.code = 0xFFD;

        containerDataFile = new ApduSpec();
        containerDataFile.code = 0xFFF;

        containerCountFile = new ApduSpec();
        containerCountFile.code = 0x3001;

        // Created before the first list; every later add uses a new instance, so no two entries
        // share a spec object.
        ApduSpec cmd = new ApduSpec();

        selectCommands = new ArrayList<ApduSpec>();
        cmd.code = 0x1011;
        selectCommands.add(cmd);

        readCommands = new ArrayList<ApduSpec>();
        cmd = new ApduSpec();
        cmd.code = 0x1012;
        readCommands.add(cmd);
        cmd = new ApduSpec();
        cmd.code = 0xa0f2;
        readCommands.add(cmd);

        writeCommands = new ArrayList<ApduSpec>();
        cmd = new ApduSpec();
        cmd.code = 0x1013;
        writeCommands.add(cmd);
        cmd = new ApduSpec();
        cmd.code = 0xa0f3;
        writeCommands.add(cmd);

        verifyCommands = new ArrayList<ApduSpec>();
        cmd = new ApduSpec();
        cmd.code = 0x1311;
        verifyCommands.add(cmd);

        resetCommands = new ArrayList<ApduSpec>();
        cmd = new ApduSpec();
        cmd.code = 0x1312;
        resetCommands.add(cmd);

        updateCommands = new ArrayList<ApduSpec>();
        cmd = new ApduSpec();
        cmd.code = 0x1313;
        updateCommands.add(cmd);

        signCommands = new ArrayList<ApduSpec>();
        cmd = new ApduSpec();
        cmd.code = 0x21d1;
        signCommands.add(cmd);

        decryptCommands = new ArrayList<ApduSpec>();
        cmd = new ApduSpec();
        cmd.code = 0x21d3;
        decryptCommands.add(cmd);

        generateCommands = new ArrayList<ApduSpec>();
        cmd = new ApduSpec();
        // The generate, secure and signature lists reuse the codes 0x1011, 0x1012 and 0x1013 of
        // the first select, read and write entries.
        cmd.code = 0x1011;
        generateCommands.add(cmd);

        secureCommands = new ArrayList<ApduSpec>();
        cmd = new ApduSpec();
        cmd.code = 0x1012;
        secureCommands.add(cmd);

        signatureCommands = new ArrayList<ApduSpec>();
        cmd = new ApduSpec();
        cmd.code = 0x1013;
        signatureCommands.add(cmd);
        // These two specs go into signCommands and decryptCommands, leaving them with 0x21d1 then
        // 0x21f1 and 0x21d3 then 0x21f3; signatureCommands keeps its single entry.
        cmd = new ApduSpec();
        cmd.code = 0x21f1;
        signCommands.add(cmd);
        cmd = new ApduSpec();
        cmd.code = 0x21f3;
        decryptCommands.add(cmd);
    }
}
