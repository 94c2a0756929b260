package cn.telvotec.apdu;

import cn.telvotec.apdu.model.ApduSpec;

import java.util.ArrayList;

public final class DefaultCommandSet extends CommandSet {
    public DefaultCommandSet() {
        super();

        // Starts at -1, which appears to mean no command set state yet.
        state = -1;
        resetCmd = new ApduSpec();
        resetCmd.code = 0xFFE;

        eraseCmd = new ApduSpec();
        eraseCmd.code = 0xFFD;

        statusCmd = new ApduSpec();
        statusCmd.code = 0xFFF;

        listCmd = new ApduSpec();
        listCmd.code = 0x3001;

        // The object created here is discarded.
        new ApduSpec();

        // This first spec becomes the select command.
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
        // Generate, secure and signature reuse the select, read and write ids.
        cmd = new ApduSpec();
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
        cmd = new ApduSpec();
        cmd.code = 0x21f1;
        // These additions go into signCommands and decryptCommands, not signatureCommands, so each
        // of those lists ends up with two entries.
        signCommands.add(cmd);
        cmd = new ApduSpec();
        cmd.code = 0x21f3;
        decryptCommands.add(cmd);
    }
}
