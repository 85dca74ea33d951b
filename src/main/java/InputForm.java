/*
 * Sets up one shared text-entry form for the current game screen and writes what the user types
 * back into game state. showEditor reads GameState.current.action, the id of the field being
 * edited and the records in GameState.pending. From these it picks the title, length limit,
 * numeric or text field, starting text and commands, then shows the form. It also leaves itemIds,
 * itemRows and selectedIndex in static fields, and commandAction uses them to store the result in
 * the matching GameState field. So showEditor must run before any command arrives. Chat text goes
 * through convertTags and stripBrackets in sendChannelMessage and is posted as event 15.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

/**
 * A Form that acts as its own CommandListener. Its title, single input item and commands are all
 * replaced on every showEditor call.
 */
public final class InputForm extends Form implements CommandListener {
	/**
	 * Shared by every form for non-numeric input. The 50 here is only a starting limit, because
	 * showEditor sets the real maximum size on each open.
	 */
	public static TextField textField = new TextField("", "", 50,
			TextField.ANY);
	public static TextField numericField = new TextField("", "", 50,
			TextField.NUMERIC);

	/**
	 * Points at textField or numericField, as chosen by the last showEditor. commandAction reads
	 * the typed text from it.
	 */
	public TextField inputField;
	/**
	 * Element 0 of each GameState.pending record, in order. It is compared with an id to tell
	 * which slot of a multi-field screen is being edited.
	 */
	public static int[] itemIds;
	/**
	 * Element 1 of each pending record. Actions 196 and 197 use it as the row in
	 * current.widget.lines to rewrite after a value is entered.
	 */
	public static int[] itemRows;
	/**
	 * The id from the last showEditor call. commandAction compares it with itemIds to pick the
	 * field to store into.
	 */
	public static int selectedIndex = 0;

	/**
	 * Each pending element must be an Object[] with Integer values at indexes 0 and 1. A case that
	 * reads itemIds[k] needs at least k+1 pending records, or the array access throws.
	 */
	public static void showEditor(int id, InputForm target) {
		// These defaults stay for any action or slot that the switch does not override: 50
		// characters, any text, empty starting text.
		int maxLen = 50;
		String label = "\u4fe1\u606f\u7f16\u8f91";
		String initialText = "";
		String submitLabel = "\u786e\u5b9a";
		int fieldMode = TextField.ANY;

		// Both arrays are rebuilt from pending on every call, so they always match the screen now
		// being edited.
		itemIds = new int[GameState.pending.size()];
		itemRows = new int[GameState.pending.size()];
		for (int i = 0; i < itemIds.length; i++) {
			Object[] record = (Object[]) GameState.pending.elementAt(i);
			itemIds[i] = ((Integer) record[0]).intValue();
			itemRows[i] = ((Integer) record[1]).intValue();
		}

		// The same test is used in commandAction's OK branch. It takes precedence over the action
		// switch and only changes the title and sets an 8-character limit.
		if (GameState2.serverMode && (GameState.paused || GameState.dirty)) {
			label = "\u8f93\u5165\u9a8c\u8bc1\u7801";
			maxLen = 8;
		} else {
			// For screens with several fields, the case is chosen by action and then by which
			// itemIds slot equals id. An id that matches no slot keeps the defaults.
			switch (GameState.current.action) {
			case 2:
			case 6:
				if (id == itemIds[0]) {
					maxLen = 16;
					label = "\u6e38\u620f\u8d26\u53f7";
					initialText = GameState.accountInput;
				} else if (id == itemIds[1]) {
					maxLen = 16;
					label = "\u6e38\u620f\u5bc6\u7801";
					initialText = GameState.passwordInput;
				}
				// Action 6 has extra slots that depend on the pending count. With 3 records, slot
				// 2 is an 11-digit numeric entry. With 4 records, slot 2 is a 5-character entry
				// into nicknameInput and slot 3 is the numeric one.
				if (GameState.current.action == 6) {
					if (GameState.pending.size() == 3) {
						if (id == itemIds[2]) {
							maxLen = 11;
							fieldMode = TextField.NUMERIC;
							label = "\u624b\u673a\u53f7\u7801";
							initialText = GameState.phoneInput;
						}
					} else if (GameState.pending.size() == 4) {
						if (id == itemIds[2]) {
							label = "\u6635\u79f0";
							maxLen = 5;
							initialText = GameState.nicknameInput;
						} else if (id == itemIds[3]) {
							maxLen = 11;
							fieldMode = TextField.NUMERIC;
							label = "\u624b\u673a\u53f7\u7801";
							initialText = GameState.phoneInput;
						}
					}
				}
				break;

			// Slots 0, 1 and 2 map to currentPasswordInput, newPasswordInput and
			// repeatPasswordInput. commandAction writes back to these same fields.
			case 10:
				maxLen = 16;
				if (id == itemIds[0]) {
					label = "\u8f93\u5165\u65e7\u5bc6\u7801";
					initialText = GameState.currentPasswordInput;
				} else if (id == itemIds[1]) {
					label = "\u8f93\u5165\u65b0\u5bc6\u7801";
					initialText = GameState.newPasswordInput;
				} else if (id == itemIds[2]) {
					label = "\u8f93\u5165\u65b0\u5bc6\u7801";
					initialText = GameState.repeatPasswordInput;
				}
				break;

			case 13:
				label = "\u6635\u79f0";
				maxLen = 5;
				initialText = GameState.nicknameInput;
				break;

			// These two chat screens only raise the limit to 40. That matches the 40-character
			// check sendChannelMessage applies after convertTags.
			case 27:
			case 92:
				maxLen = 40;
				break;

			case 35:
				maxLen = 16;
				if (id == itemIds[0]) {
					label = "\u8f93\u5165\u65b0\u5bc6\u7801";
					initialText = GameState.newPasswordInput;
				} else if (id == itemIds[1]) {
					label = "\u8f93\u5165\u65b0\u5bc6\u7801";
					initialText = GameState.repeatPasswordInput;
				}
				break;

			case 36:
				maxLen = 16;
				if (id == itemIds[0]) {
					label = "\u8f93\u5165\u65e7\u5bc6\u7801";
					initialText = GameState.currentPasswordInput;
				}
				break;

			case 50:
				initialText = GameState.valueInput;
				// Under parent action 39 the data is an Object[] whose element 1 is the title.
				// Under parent action 44 the data itself is the title String.
				if (GameState.current.parent.action == 39) {
					Object[] opts = (Object[]) GameState.current.data;
					label = (String) opts[1];
					if (initialText.length() > 0) {
						// OK on this form appends a one-character suffix to the typed key and
						// stores it in valueInput. Cutting back to the first character lets it fit
						// maxLen 1 on the numeric field again, e.g. "5" plus suffix opens as "5".
						initialText = initialText.substring(0, 1);
					}
					maxLen = 1;
					fieldMode = TextField.NUMERIC;
				} else if (GameState.current.parent.action == 44) {
					label = (String) GameState.current.data;
					maxLen = 4;
				}
				break;

			// Two numeric digits cap the entry at 99. commandAction then clamps it to the context
			// envelope's count.
			case 77:
			case 191:
			case 192:
			case 195:
			case 198:
			case 251:
				label = "\u8f93\u5165\u6570\u5b57";
				maxLen = 2;
				fieldMode = TextField.NUMERIC;
				break;

			case 97:
				if (id == itemIds[0]) {
					label = "\u6807\u9898";
					initialText = GameState.postTitle;
					maxLen = 16;
				} else if (id == itemIds[1]) {
					label = "\u53d1\u5e03\u4fe1\u606f";
					initialText = GameState.postContent;
				}
				break;

			case 108:
				if (id == itemIds[0]) {
					label = "\u8d60\u9001\u91d1\u94b1";
					maxLen = 8;
					fieldMode = TextField.NUMERIC;
					if (GameState.dialogTitle != "") {
						initialText = GameState.dialogTitle;
					}
				}
				break;

			case 109:
				if (id == itemIds[0]) {
					label = "\u4ed8\u6b3e\u6536\u8d27";
					maxLen = 8;
					fieldMode = TextField.NUMERIC;
					if (GameState.dialogText != "") {
						initialText = GameState.dialogText;
					}
				}
				break;

			case 110:
				if (id == itemIds[0]) {
					label = "\u90ae\u4ef6\u5185\u5bb9";
					if (GameState.mailBody != "") {
						initialText = GameState.mailBody;
					}
				}
				break;

			case 130:
				label = "\u5e2e\u4f1a\u516c\u544a";
				break;

			case 164:
				if (id == itemIds[0]) {
					label = "\u5e8f\u5217\u53f7/\u5361\u53f7";
					initialText = GameState.itemName;
				} else if (id == itemIds[1]) {
					label = "\u5145\u503c\u5361\u5bc6\u7801";
					initialText = GameState.itemInfo;
				}
				break;

			case 165:
				label = "\u9a8c\u8bc1\u7801";
				initialText = GameState.itemDesc;
				break;

			case 184:
				label = "\u516c\u4f1a\u540d\u79f0\uff1a";
				maxLen = 5;
				break;

			case 193:
				label = "\u8f93\u5165\u4ef7\u683c";
				maxLen = 8;
				fieldMode = TextField.NUMERIC;
				break;

			// Slot 0 takes up to 6 digits, which commandAction turns into thousands. Slot 1 takes
			// up to 2 digits, later clamped to the range 1..99.
			case 196:
			case 197:
				if (id == itemIds[0]) {
					label = "\u8f93\u5165\u6570\u5b57";
					maxLen = 6;
					fieldMode = TextField.NUMERIC;
				} else if (id == itemIds[1]) {
					label = "\u8f93\u5165\u6570\u5b57";
					maxLen = 2;
					fieldMode = TextField.NUMERIC;
				}
				break;

			case 204:
				label = "\u8f93\u5165\u516c\u4f1a\u540d\u79f0\uff1a";
				maxLen = 5;
				break;

			case 227:
				if (id == itemIds[0]) {
					maxLen = 2;
					label = "\u8f93\u5165\u7b49\u7ea7";
					fieldMode = TextField.NUMERIC;
				} else if (id == itemIds[1]) {
					label = "\u8f93\u5165\u7269\u54c1\u540d\u79f0";
				}
				break;

			case 228:
				maxLen = 8;
				fieldMode = TextField.NUMERIC;
				if (id == itemIds[0]) {
					label = "\u8f93\u5165\u8d77\u62cd\u4ef7(\u603b\u4ef7)";
				} else if (id == itemIds[1]) {
					label = "\u8f93\u5165\u4e00\u53e3\u4ef7(\u603b\u4ef7)";
				}
				break;

			case 244:
				label = "\u8f93\u5165\u7ade\u6807\u4ef7(\u603b\u4ef7)";
				maxLen = 8;
				fieldMode = TextField.NUMERIC;
				break;

			case 281:
				label = "\u6fc0\u6d3b\u7801";
				initialText = GameState.itemName;
				break;

			// For an unlisted action, the action number is printed and the form opens with the
			// defaults.
			default:
				System.out.println("Ui.gameUi.type=" + GameState.current.action);
				break;
			}
		}

		target.setTitle(label);

		// The same static Command fields are reused across opens, so every one that an earlier
		// open may have added is removed first. Removing a command that the form does not hold has
		// no effect.
		target.removeCommand(okCommand);
		target.removeCommand(backCommand);
		target.removeCommand(emojiCommand);
		target.removeCommand(packCommand);
		target.removeCommand(shortcutCommand);
		target.removeCommand(areaChannelCommand);
		target.removeCommand(worldChannelCommand);
		target.removeCommand(guildChannelCommand);
		target.removeCommand(smallTeamChannelCommand);
		target.removeCommand(teaHouseCommand);
		target.removeCommand(globalChannelCommand);
		// Clears the earlier input field and any appended image, so only the items appended below
		// remain.
		target.deleteAll();

		// Both fields are static and shared by every InputForm. NUMERIC input always uses
		// numericField and everything else uses textField, so a field's content carries over
		// between opens until setString replaces it.
		target.inputField = (fieldMode == TextField.NUMERIC) ? numericField
				: textField;
		target.append(target.inputField);
		// setMaxSize has to come before setString, because setString throws if the text is longer
		// than the maximum. This is why case 50 cuts its starting text down to one character.
		target.inputField.setMaxSize(maxLen);
		target.inputField.setString(initialText);
		// Recorded for commandAction, which runs later on the same form.
		selectedIndex = id;

		// In server mode the form gets only OK and Back. It also shows bgImage when dirty is set
		// and the image exists.
		if (GameState2.serverMode) {
			okCommand = new Command(submitLabel, Command.OK, 1);
			target.addCommand(okCommand);
			if (GameState.dirty && GameState.bgImage != null) {
				target.append(GameState.bgImage);
			}
		} else {
			// The action 27 chat screen gets no OK command. Sending happens through the SCREEN
			// channel commands, whose presence depends on settingFlags 2, 3, 4 and 6, a non-zero
			// guild rank, the local player's visible flag and a selected player.
			if (GameState.current.action == 27) {
				emojiCommand = new Command("\u8868\u60c5", Command.SCREEN, 1);
				packCommand = new Command("\u5305\u88f9", Command.SCREEN, 1);
				globalChannelCommand = new Command("\u5168\u7403\u9891\u9053",
						Command.SCREEN, 1);
				target.addCommand(emojiCommand);
				target.addCommand(packCommand);
				target.addCommand(globalChannelCommand);

				if (GameState.selectedPlayer != null) {
					// This command is labelled with the selected player's name. commandAction
					// matches the label against that name to send a private message.
					shortcutCommand = new Command(GameState.selectedPlayer.name,
							Command.SCREEN, 1);
					target.addCommand(shortcutCommand);
				}

				if (GameState2.settingFlags[2]) {
					areaChannelCommand = new Command("\u533a\u57df\u9891\u9053",
							Command.SCREEN, 1);
					target.addCommand(areaChannelCommand);
				}
				if (GameState2.settingFlags[3]) {
					worldChannelCommand = new Command("\u4e16\u754c\u9891\u9053",
							Command.SCREEN, 1);
					target.addCommand(worldChannelCommand);
				}
				if (Role.guildHonourRank != 0
						&& GameState2.settingFlags[4]) {
					guildChannelCommand = new Command("\u516c\u4f1a\u9891\u9053",
							Command.SCREEN, 1);
					target.addCommand(guildChannelCommand);
				}
				if (Role.localPlayerState.visible) {
					smallTeamChannelCommand = new Command("\u5c0f\u961f\u9891\u9053",
							Command.SCREEN, 1);
					target.addCommand(smallTeamChannelCommand);
				}
				if (GameState2.settingFlags[6]) {
					teaHouseCommand = new Command("\u5f00\u5fc3\u8336\u9986",
							Command.SCREEN, 1);
					target.addCommand(teaHouseCommand);
				}
			} else if (GameState.current.action == 92) {
				emojiCommand = new Command("\u8868\u60c5", Command.SCREEN, 1);
				packCommand = new Command("\u5305\u88f9", Command.SCREEN, 1);
				target.addCommand(emojiCommand);
				target.addCommand(packCommand);
			} else if (GameState.current.action == 97 && id == itemIds[1]) {
				emojiCommand = new Command("\u8868\u60c5", Command.SCREEN, 1);
				target.addCommand(emojiCommand);
			}

			if (GameState.current.action != 27) {
				okCommand = new Command(submitLabel, Command.OK, 1);
				target.addCommand(okCommand);
			}
		}

		// Every open ends with a CANCEL-type Back command. commandAction handles it by command
		// type, not by label.
		backCommand = new Command("\u8fd4\u56de", Command.CANCEL, 1);
		target.addCommand(backCommand);
		// Setting the listener makes commandAction run on this target and read its inputField.
		target.setCommandListener(target);

		GameState2.display.setCurrent(target);
	}

	// Turns typed <...> into [...], then rewrites [index] item references and
	// [emoji number] tokens into display tags, cutting the text at maxLen.
	public static String convertTags(String text, int maxLen) {
		// First pass: every '<' becomes '[', so tags cannot be typed in directly. After 100
		// replacements the loop gives up, raises a dialog and leaves any remaining '<' as they
		// are.
		int startBracket = text.indexOf("<");
		int iter = 0;

		for (; startBracket != -1; startBracket = text.indexOf("<")) {
			iter++;
			if (iter > 100) {
				GameState2.addDialog(-1, 1, "chatshow0 error while break;", -1);
				break;
			}
			text = text.substring(0, startBracket) + "["
					+ text.substring(startBracket + 1, text.length());
		}

		// Second pass does the same for '>' into ']', with its own limit of 100.
		int endBracket = text.indexOf(">");
		iter = 0;
		while (endBracket != -1) {
			iter++;
			if (iter > 100) {
				GameState2.addDialog(-1, 1, "chatshow1 error while break;", -1);
				break;
			}
			text = text.substring(0, endBracket) + "]"
					+ text.substring(endBracket + 1, text.length());
			endBracket = text.indexOf(">");
		}

		iter = 0;
		// Third pass pairs each '[' with the first ']' after it and rewrites the token between
		// them.
		startBracket = text.indexOf("[");
		endBracket = text.indexOf("]", startBracket + 1);

		while (startBracket != -1 && endBracket != -1) {
			iter++;
			if (iter > 100) {
				GameState2.addDialog(-1, 1, "chatshow2 error while break;", -1);
				break;
			}

			String token = text.substring(startBracket + 1, endBracket);

			if (GameDraw.isNumeric(token)) {
				int index = Integer.parseInt(token);
				// An index at or past the inventory size stops the whole scan and leaves the rest
				// of the text unchanged.
				if (index >= Item.inventory.size()) {
					break;
				}
				Envelope entry = (Envelope) Item.inventory.elementAt(index);
				String prefix = text.substring(0, startBracket);
				String itemIdStr = String.valueOf(entry.payload.itemId);
				String levelStr = String.valueOf(entry.payload.icon);
				// Only the prefix, four tag characters and the two number strings are counted, not
				// the item name. For example, a prefix of 10, itemId 123 and icon 5 give
				// 10+4+3+1=18, which is within 40, so the tag is written. Otherwise the text is
				// cut to the prefix, dropping this token and everything after it.
				if (prefix.length() + 4 + itemIdStr.length()
						+ levelStr.length() <= maxLen) {
					text = prefix + "<\u56fe\u7247" + itemIdStr + ","
							+ levelStr + ">" + entry.payload.name
							+ text.substring(endBracket + 1, text.length());
				} else {
					text = prefix;
				}
			} else {
				// A non-numeric token must be longer than two characters, start with the fixed
				// two-character prefix and end in digits. Any other token stops the scan.
				if (token.length() <= 2
						|| !token.substring(0, 2).equals("\u8868\u60c5")
						|| !GameDraw.isNumeric(token.substring(2,
								token.length()))) {
					break;
				}
				int emojiId = Integer
						.parseInt(token.substring(2, token.length()));
				String prefix = text.substring(0, startBracket);
				// Ids of 30 and above stop the scan. Accepted ids are shifted by 300, so a token
				// ending in 7 becomes a tag ending in 307.
				if (emojiId >= 30) {
					break;
				}
				// For example, a prefix of 20 characters and the token digits "12" give 20+4+2=26,
				// which is within 40, so the tag replaces the token.
				if (prefix.length() + 4 + (token.length() - 2) <= maxLen) {
					text = prefix + "<\u8868\u60c5" + (emojiId + 300) + ">"
							+ text.substring(endBracket + 1, text.length());
				} else {
					text = prefix;
				}
			}

			// The next search starts from the old endBracket position in the rewritten text.
			startBracket = text.indexOf("[", endBracket + 1);
			if (startBracket != 0) {
				endBracket = text.indexOf("]", startBracket + 1);
			}
		}

		return text;
	}

	// Replaces the full-width bracket characters with spaces.
	private static String stripBrackets(String text) {
		String trimmed = text.replace('【', ' ');
		return trimmed.replace('】', ' ');
	}

	/**
	 * Posts the text as event 15 with an Object[] holding an Integer channelId and the converted
	 * text, then returns to the game canvas.
	 */
	private static void sendChannelMessage(int menuIndex, int channelId,
			String text) {
		// Only menu indexes 0..6 touch chatChannel and panelUnread.
		if (menuIndex <= 6) {
			GameState.chatChannel = menuIndex;
			GameDraw.panelUnread[menuIndex] = false;
		}

		String converted = convertTags(text, 40);
		converted = stripBrackets(converted);
		// Text longer than 40 after conversion is not posted, and the form stays on screen.
		if (converted.length() > 40) {
			return;
		}

		GameState2.postEvent(new Object[] { new Integer(channelId), converted}, 15);
		GameState2.display.setCurrent(Tribe.canvas);
	}

	/**
	 * The title starts empty. showEditor sets it before the form is shown.
	 */
	public InputForm() {
		super("");
	}

	
	// Each starts as a command on no form: MicroEmulator's removeCommand throws on null.
	public static Command okCommand = new Command("", Command.SCREEN, 1);
	public static Command backCommand = new Command("", Command.SCREEN, 1);
	public static Command emojiCommand = new Command("", Command.SCREEN, 1);
	public static Command packCommand = new Command("", Command.SCREEN, 1);
	public static Command shortcutCommand = new Command("", Command.SCREEN, 1);
	public static Command areaChannelCommand = new Command("", Command.SCREEN, 1);
	public static Command worldChannelCommand = new Command("", Command.SCREEN, 1);
	public static Command guildChannelCommand = new Command("", Command.SCREEN, 1);
	public static Command smallTeamChannelCommand = new Command("", Command.SCREEN, 1);
	public static Command teaHouseCommand = new Command("", Command.SCREEN, 1);
	public static Command globalChannelCommand = new Command("", Command.SCREEN, 1);

	/**
	 * Dispatches on command type. OK stores or sends the text, CANCEL goes back to the canvas, and
	 * SCREEN commands are told apart by their labels.
	 */
	public final void commandAction(final Command cmd, Displayable disp) {
		int cmdType = cmd.getCommandType();

		if (cmdType == Command.OK) {
			// The server entry replaces the element two before the end of dialogView.entries, so
			// that list must hold at least two elements.
			if (GameState2.serverMode && (GameState.paused || GameState.dirty)) {
				// The typed text is kept in inputBuffer and also shown in the dialog, wrapped in a
				// tag.
				GameState2.inputBuffer = inputField.getString();
				GameState2.dialogView.lines.setElementAt(
						"<\u8f93\u5165\u6587\u5b57" + GameState2.inputBuffer
								+ ">",
						GameState2.dialogView.lines.size() - 2);
				GameState2.display.setCurrent(Tribe.canvas);
				GameState2.dialogState.touchState = 0;
			} else {
				// Each case stores the text into the fields that showEditor read from for the same
				// action and slot. Most cases then set current.touchState to 0 or 2, while actions
				// 13, 92, 196 and 197 leave it unchanged.
				switch (GameState.current.action) {
				case 2:
				case 6:
					if (selectedIndex == itemIds[0]) {
						GameState.accountInput = inputField.getString();
					} else if (selectedIndex == itemIds[1]) {
						GameState.passwordInput = inputField.getString();
					}
					if (GameState.current.action == 6) {
						if (GameState.pending.size() == 3) {
							if (selectedIndex == itemIds[2]) {
								GameState.phoneInput = inputField.getString();
							}
						} else if (GameState.pending.size() == 4) {
							if (selectedIndex == itemIds[2]) {
								GameState.nicknameInput = inputField.getString();
							} else if (selectedIndex == itemIds[3]) {
								GameState.phoneInput = inputField.getString();
							}
						}
					}
					GameState.current.touchState = 0;
					break;

				case 10:
					if (selectedIndex == itemIds[0]) {
						GameState.currentPasswordInput = inputField.getString();
					} else if (selectedIndex == itemIds[1]) {
						GameState.newPasswordInput = inputField.getString();
					} else if (selectedIndex == itemIds[2]) {
						GameState.repeatPasswordInput = inputField.getString();
					}
					GameState.current.touchState = 0;
					break;

				case 13:
					GameState.nicknameInput = inputField.getString();
					break;

				case 35:
					if (selectedIndex == itemIds[0]) {
						GameState.newPasswordInput = inputField.getString();
					} else if (selectedIndex == itemIds[1]) {
						GameState.repeatPasswordInput = inputField.getString();
					}
					GameState.current.touchState = 0;
					break;

				case 36:
					if (selectedIndex == itemIds[0]) {
						GameState.currentPasswordInput = inputField.getString();
					}
					GameState.current.touchState = 0;
					break;

				case 50:
					// For parent action 39, a one-character suffix is appended and stored only
					// when text was typed. Empty input leaves valueInput as it was.
					if (GameState.current.parent.action == 39) {
						String ch = inputField.getString();
						if (ch.length() > 0) {
							ch = ch + "\u952e";
							GameState.valueInput = ch;
						}
					} else {
						GameState.valueInput = inputField.getString();
					}
					GameState.current.touchState = 0;
					break;

				case 77:
				case 191:
				case 192:
				case 195:
				case 198:
				case 251:
					// Empty input returns before parseInt, so the form stays open.
					if (inputField.getString().length() == 0) {
						return;
					}
					Envelope ctx = (Envelope) GameState.current.data;
					// maxLen 2 keeps the value at 99 or less, so the byte cast cannot wrap. It is
					// then capped at the context envelope's count.
					GameDraw.draftEntry.count = (byte) Integer
							.parseInt(inputField.getString());
					// For example, typing 12 when ctx.count is 5 stores 5.
					if (GameDraw.draftEntry.count > ctx.count) {
						GameDraw.draftEntry.count = ctx.count;
					}
					GameState.current.touchState = 2;
					break;

				case 92:
					if (GameState.selectedPlayer != null) {
						// Text too long after conversion keeps the form and the screens under it,
						// as sendChannelMessage does. Otherwise the stack is popped twice before
						// sending, and sendChannelMessage switches back to the canvas.
						if (stripBrackets(convertTags(inputField.getString(), 40)).length() > 40) {
							return;
						}
						GameState.pop();
						GameState.pop();
						sendChannelMessage(2, GameState.selectedPlayer.playerId,
								inputField.getString());
					}
					break;

				case 97:
					if (selectedIndex == itemIds[0]) {
						GameState.postTitle = inputField.getString();
					} else if (selectedIndex == itemIds[1]) {
						GameState.postContent = inputField.getString();
					}
					GameState.current.touchState = 0;
					break;

				case 108:
					if (selectedIndex == itemIds[0]) {
						GameState.dialogTitle = inputField.getString();
					}
					GameState.current.touchState = 2;
					break;

				case 109:
					if (selectedIndex == itemIds[0]) {
						GameState.dialogText = inputField.getString();
					}
					GameState.current.touchState = 2;
					break;

				case 110:
					if (selectedIndex == itemIds[0]) {
						GameState.mailBody = inputField.getString();
					}
					GameState.current.touchState = 2;
					break;

				case 130:
					GameState.infoText = inputField.getString();
					// The announcement is kept in infoText and posted unchanged as event 183.
					GameState2.postEvent(inputField.getString(), 183);
					GameState.current.touchState = 0;
					break;

				case 164:
					if (selectedIndex == itemIds[0]) {
						GameState.itemName = inputField.getString();
					} else if (selectedIndex == itemIds[1]) {
						GameState.itemInfo = inputField.getString();
					}
					GameState.current.touchState = 0;
					break;

				case 165:
					GameState.itemDesc = inputField.getString();
					GameState.current.touchState = 0;
					break;

				case 184:
					GameState.valueInput = inputField.getString();
					GameState.current.touchState = 2;
					break;

				case 193:
					if (inputField.getString().length() == 0) {
						return;
					}
					GameDraw.draftEntry.payload.stackCount = Integer
							.parseInt(inputField.getString());
					GameState.current.touchState = 2;
					break;

				case 196:
				case 197:
					if (inputField.getString().length() == 0) {
						return;
					}
					if (selectedIndex == itemIds[0]) {
						// The entry is stored in thousands and clamped to 1..150. For example,
						// 45000 gives 45, 500 gives 0 which becomes 1, and 200000 gives 200 which
						// becomes 150. The row label then shows price times 1000, such as 45000.
						GameDraw.draftEntry.payload.price = Integer
								.parseInt(inputField.getString()) / 1000;
						if (GameDraw.draftEntry.payload.price < 1) {
							GameDraw.draftEntry.payload.price = 1;
						} else if (GameDraw.draftEntry.payload.price > 150) {
							GameDraw.draftEntry.payload.price = 150;
						}
						String label = "<\u8f93\u5165\u6570\u5b57"
								+ GameDraw.draftEntry.payload.price * 1000 + ">";
						GameState.current.widget.lines.setElementAt(label,
								itemRows[0]);
					} else if (selectedIndex == itemIds[1]) {
						// The lot count is clamped to 1..99 and written back into the row given by
						// itemRows[1].
						GameDraw.draftEntry.lots = Integer.parseInt(inputField
								.getString());
						if (GameDraw.draftEntry.lots < 1) {
							GameDraw.draftEntry.lots = 1;
						} else if (GameDraw.draftEntry.lots > 99) {
							GameDraw.draftEntry.lots = 99;
						}
						String label = "<\u8f93\u5165\u6570\u5b57"
								+ String.valueOf(GameDraw.draftEntry.lots) + ">";
						GameState.current.widget.lines.setElementAt(label,
								itemRows[1]);
					}
					break;

				case 204:
					GameState.valueInput = inputField.getString();
					GameState.current.touchState = 0;
					break;

				case 227:
					if (selectedIndex == itemIds[0]) {
						GameState.itemName = inputField.getString();
					} else if (selectedIndex == itemIds[1]) {
						GameState.itemDesc = inputField.getString();
					}
					GameState.current.touchState = 2;
					break;

				case 228:
					if (selectedIndex == itemIds[0]) {
						GameState.dialogText = inputField.getString();
					} else if (selectedIndex == itemIds[1]) {
						GameState.dialogTitle = inputField.getString();
					}
					GameState.current.touchState = 2;
					break;

				case 244:
					GameState.valueInput = inputField.getString();
					GameState.current.touchState = 2;
					break;

				case 281:
					GameState.itemName = inputField.getString();
					GameState.current.touchState = 0;
					break;

				default:
					break;
				}

				// Every OK path that did not return earlier ends back on the game canvas.
				GameState2.display.setCurrent(Tribe.canvas);
			}
		} else if (cmdType == Command.CANCEL) {
			// Cancelling the action 92 screen also pops one ScreenPainter level before returning.
			if (GameState.current.action == 92) {
				ScreenPainter.pop();
			}
			GameState2.display.setCurrent(Tribe.canvas);
		} else if (cmdType == Command.SCREEN) {
			String label = cmd.getLabel();
			if (label.equals("\u8868\u60c5")) {
				GameState2.display.setCurrent(GameState.expressionPicker);
			} else if (label.equals("\u5305\u88f9")) {
				// The pack command pushes screen 249 and keeps this form in lockObject before
				// switching to the canvas.
				ScreenPainter.push(null, 249);
				GameState.lockObject = this;
				GameState2.display.setCurrent(Tribe.canvas);
			} else {
				int channelId;

				// The selected player's name is checked first, so a name equal to a channel label
				// sends privately. Each channel sets menuIndex and a fixed negative channelId, and
				// an unknown label returns without sending.
				if (GameState.selectedPlayer != null
						&& label.equals(GameState.selectedPlayer.name)) {
					GameState.current.menuIndex = 2;
					channelId = GameState.selectedPlayer.playerId;
				} else if (label.equals("\u533a\u57df\u9891\u9053")) {
					GameState.current.menuIndex = 0;
					channelId = -3;
				} else if (label.equals("\u4e16\u754c\u9891\u9053")) {
					GameState.current.menuIndex = 0;
					channelId = -4;
				} else if (label.equals("\u516c\u4f1a\u9891\u9053")) {
					GameState.current.menuIndex = 4;
					channelId = -5;
				} else if (label.equals("\u5c0f\u961f\u9891\u9053")) {
					GameState.current.menuIndex = 3;
					channelId = -1;
				} else if (label.equals("\u5f00\u5fc3\u8336\u9986")) {
					GameState.current.menuIndex = 0;
					channelId = -7;
				} else if (label.equals("\u5168\u7403\u9891\u9053")) {
					// menuIndex 7 lies above the limit of 6 in sendChannelMessage, so the global
					// channel sets neither chatChannel nor an unread flag.
					GameState.current.menuIndex = 7;
					channelId = -10;
				} else {
					return;
				}

				// Sends the raw field text. Conversion and the length check happen inside
				// sendChannelMessage.
				sendChannelMessage(GameState.current.menuIndex, channelId,
						inputField.getString());
			}
		}
	}

}
