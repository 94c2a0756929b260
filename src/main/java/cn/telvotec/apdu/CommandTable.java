/*
 * Fills in a fixed table of command specs for one card profile, using the command groups inherited
 * from CommandSet. Each group gets its own new list holding ApduSpec objects that carry only a
 * code. Read, write, sign, decrypt, generate and signature groups end up with two entries each,
 * added in two passes, so the code set in the first pass sits at index 0 and the second at index
 * 1. Select, verify, reset, update and secure get one entry each.
 */
package cn.telvotec.apdu;

import cn.telvotec.apdu.model.ApduSpec;

import java.util.ArrayList;

public final class CommandTable extends CommandSet {
	public CommandTable() {
		// -1: the container count has not been read yet.
		this.containerCount = -1;
		// The four container file specs are separate objects that carry only a code, unlike the
		// command groups, which are lists.
		this.containerHeaderFile = new ApduSpec();
		this.containerHeaderFile.code = 0xFFE;
		this.containerMapFile = new ApduSpec();
		this.containerMapFile.code = 0xFFD;
		this.containerDataFile = new ApduSpec();
		this.containerDataFile.code = 0xFFF;
		this.containerCountFile = new ApduSpec();
		this.containerCountFile.code = 0x3001;
		this.selectCommands = new ArrayList<ApduSpec>();
		ApduSpec selectCMD = new ApduSpec();
		selectCMD.code = 0x1011;
		selectCommands.add(selectCMD);
		ApduSpec readfileCmd = new ApduSpec();
		// Each group list must be created before its first add and before the second-pass
		// additions further down; otherwise those add calls would hit a null list.
		this.readCommands = new ArrayList<ApduSpec>();
		readfileCmd.code = 0x1012;
		readCommands.add(readfileCmd);
		ApduSpec writefileCmd = new ApduSpec();
		this.writeCommands = new ArrayList<ApduSpec>();
		writefileCmd.code = 0x1013;
		writeCommands.add(writefileCmd);
		ApduSpec verifypinCmd = new ApduSpec();
		this.verifyCommands = new ArrayList<ApduSpec>();
		verifypinCmd.code = 0x1311;
		verifyCommands.add(verifypinCmd);
		ApduSpec resetpinCmd = new ApduSpec();
		this.resetCommands = new ArrayList<ApduSpec>();
		resetpinCmd.code = 0x1312;
		resetCommands.add(resetpinCmd);
		ApduSpec updatepinCmd = new ApduSpec();
		this.updateCommands = new ArrayList<ApduSpec>();
		updatepinCmd.code = 0x1313;
		updateCommands.add(updatepinCmd);
		ApduSpec signdataCmd = new ApduSpec();
		this.signCommands = new ArrayList<ApduSpec>();
		signdataCmd.code = 0x21D1;
		signCommands.add(signdataCmd);
		ApduSpec decryptdataCmd = new ApduSpec();
		this.decryptCommands = new ArrayList<ApduSpec>();
		decryptdataCmd.code = 0x21D3;
		decryptCommands.add(decryptdataCmd);
		// Second-pass entries are appended to lists created above, so each lands at index 1 after
		// the first-pass code of the same group.
		ApduSpec readfileCmd2 = new ApduSpec();
		readfileCmd2.code = 0xD0F2;
		readCommands.add(readfileCmd2);
		ApduSpec writefileCmd2 = new ApduSpec();
		writefileCmd2.code = 0xD0F3;
		writeCommands.add(writefileCmd2);
		ApduSpec generateKeyCmd = new ApduSpec();
		this.generateCommands = new ArrayList<ApduSpec>();
		generateKeyCmd.code = 0x1211;
		generateCommands.add(generateKeyCmd);
		ApduSpec secureCmd = new ApduSpec();
		this.secureCommands = new ArrayList<ApduSpec>();
		secureCmd.code = 0x1212;
		secureCommands.add(secureCmd);
		ApduSpec signatureCmd = new ApduSpec();
		this.signatureCommands = new ArrayList<ApduSpec>();
		signatureCmd.code = 0x1213;
		signatureCommands.add(signatureCmd);
		ApduSpec signdataCmd2 = new ApduSpec();
		signdataCmd2.code = 0x21F1;
		signCommands.add(signdataCmd2);
		ApduSpec decryptdataCmd2 = new ApduSpec();
		decryptdataCmd2.code = 0x21F3;
		decryptCommands.add(decryptdataCmd2);
		ApduSpec generateKeyCmd2 = new ApduSpec();
		generateKeyCmd2.code = 0x22F1;
		generateCommands.add(generateKeyCmd2);
		ApduSpec signatureCmd2 = new ApduSpec();
		signatureCmd2.code = 0x22F3;
		signatureCommands.add(signatureCmd2);
	}

}
