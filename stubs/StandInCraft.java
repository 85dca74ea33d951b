/*
 * Stand-in for the game server's crafting, pets and skills, a part of StandInServer (which can't
 * be had here either). Per role it keeps the skills learnt (pushed as reply 28 on entering the
 * world) and the class; per pet its skills, auto-skill order and enhanced points. It answers the
 * class trainers (171 skill list, 27 learn, 153 change class and rebirth), the pet screens and
 * the pet NPC (120 operate, rename and release, 170 attributes, 139 skills, 141 and 140 auto
 * skills, 78 appraisal of an egg, 137 enhance and skill slot, 143 rebirth, 142 and 138 pet
 * skills), the blacksmith (130 on the slots' items, 189 recipe text) and the crafter (54 recipes,
 * 59 synthesize). Items, pets and money are StandInItems'.
 */
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class StandInCraft extends StandInServer.Part {

    /** A skill: type id, name, level needed, price. */
    private static final class Skill {
        final int type, level, price;
        final String name;

        Skill(int type, String name, int level, int price) {
            this.type = type;
            this.name = name;
            this.level = level;
            this.price = price;
        }
    }

    /** The skills each base class learns at its trainer (type 48 is a kind-4 skill: no shortcut). */
    private static final Skill[][] CLASS_SKILLS = {
            {new Skill(1, "重击", 1, 100), new Skill(2, "旋风斩", 1, 200), new Skill(48, "坚韧", 10, 500)},
            {new Skill(7, "火球术", 1, 100), new Skill(8, "冰箭术", 1, 200), new Skill(48, "坚韧", 10, 500)},
            {new Skill(13, "圣光", 1, 100), new Skill(14, "盾击", 1, 200), new Skill(48, "坚韧", 10, 500)},
            {new Skill(19, "背刺", 1, 100), new Skill(20, "疾风", 1, 200), new Skill(48, "坚韧", 10, 500)}};
    /** The skills pets learn at the pet NPC. */
    private static final Skill[] PET_SKILLS = {new Skill(30, "撕咬", 1, 100), new Skill(31, "狂暴", 20, 300)};

    /** Skills learnt, by role id: type id to level. */
    private final Map<Integer, Map<Integer, Integer>> skills = new HashMap<>();
    /** Rebirths, by role id. */
    final Map<Integer, Integer> rebirths = new HashMap<>();
    /** Per pet id: skills (type to level), auto-skill order, enhanced STR/AGI/INT/SPI/CON. */
    final Map<Integer, Map<Integer, Integer>> petSkills = new HashMap<>();
    final Map<Integer, List<Integer>> autoSkills = new HashMap<>();
    final Map<Integer, int[]> enhanced = new HashMap<>();
    /** The crafter's recipes (reply 54): product, then materials, each with the count needed. */
    private final List<StandInItems.ItemRec[]> recipes = new ArrayList<>();

    StandInCraft(StandInServer server) {
        super(server);
        StandInItems.ItemRec ring = StandInItems.equipment(73, "铜戒指", 1, 0, 3, 0);
        ring.id = 1;
        // the ore under the id the shop's 铜矿石 is held under: the client counts the bag by id
        StandInItems.ItemRec ore = server.items.goods.stream().filter(g -> g.name.equals("铜矿石"))
                .findFirst().get().copy(2);
        recipes.add(new StandInItems.ItemRec[] {ring, ore});
    }

    /** A crafting material (type 0): its description is its text. */
    static StandInItems.ItemRec material(String name) {
        return new StandInItems.ItemRec(0, name, 60, 10, (name + "，锻造材料。").toCharArray());
    }

    private Map<Integer, Integer> skillsOf(StandInServer.RoleRec role) {
        return skills.computeIfAbsent(role.id, id -> {
            Map<Integer, Integer> known = new LinkedHashMap<>();
            known.put(CLASS_SKILLS[base(role)][0].type, 1);
            return known;
        });
    }

    /** The base class of a job: 0-3, or 4-11 two advanced jobs each. */
    private static int base(int job) {
        return job < 4 ? job : (job - 4) / 2;
    }

    private static int base(StandInServer.RoleRec role) {
        return base(role.look & 0xf);
    }

    private static Skill skill(int type) {
        for (Skill[] list : CLASS_SKILLS) {
            for (Skill skill : list) {
                if (skill.type == type) {
                    return skill;
                }
            }
        }
        for (Skill skill : PET_SKILLS) {
            if (skill.type == type) {
                return skill;
            }
        }
        return null;
    }

    /** UnitInfo as replies 27, 28, 139 and 138 read it; 171 and 142 add the price after the level needed. */
    private static void writeSkill(StandInServer.Out body, Skill skill, int level, boolean price) throws IOException {
        body.writeByte(skill.type);
        body.writeByte(level);
        body.writeByte(skill.level);
        if (price) {
            body.writeInt(skill.price);
        }
        body.str(skill.name);
        body.str(skill.name + "：" + level + "级");
        body.writeShort(3);
    }

    /** Reply 28: the role's skills. */
    private StandInServer.Out skillList(StandInServer.RoleRec role) throws IOException {
        StandInServer.Out body = new StandInServer.Out();
        Map<Integer, Integer> known = skillsOf(role);
        body.writeByte(known.size());
        for (Map.Entry<Integer, Integer> e : known.entrySet()) {
            writeSkill(body, skill(e.getKey()), e.getValue(), false);
        }
        return body;
    }

    /** After reply 87, for a role entering the world. */
    void entered(StandInServer.Reply reply, StandInServer.RoleRec role) throws IOException {
        reply.push(28, skillList(role));
    }

    private StandInItems.ItemRec pet(StandInItems.Holdings held, int id) {
        for (StandInItems.ItemRec pet : held.pets) {
            if (pet.id == Math.abs(id)) {
                return pet;
            }
        }
        return null;
    }

    /** Reply 120: a pet's state and name (state 6: gone). */
    private static StandInServer.Out petState(StandInItems.ItemRec pet, int state) throws IOException {
        StandInServer.Out body = new StandInServer.Out();
        body.writeInt(pet.id);
        body.writeByte(state);
        body.str(pet.name);
        return body;
    }

    /** Reply 121: the pet again, as reply 44 holds it. */
    private static StandInServer.Out petAgain(StandInItems.ItemRec pet) throws IOException {
        StandInServer.Out body = new StandInServer.Out();
        StandInServer.Out whole = new StandInServer.Out();
        pet.pet.write(pet, whole);
        // reply 121 is the pet record without its leading byte
        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        whole.writeTo(bytes);
        body.write(bytes.toByteArray(), 1, bytes.size() - 1);
        return body;
    }

    @Override
    boolean handle(int cmd, List<Object> f, StandInServer.Reply reply, StandInServer.RoleRec me) throws IOException {
        if (me == null) {
            return false;
        }
        StandInItems.Holdings held = server.items.of(me);
        StandInServer.Out body = new StandInServer.Out();
        switch (cmd) {
            case 171: {
                // the trainer's list for a job (0-11): the skills of its base class
                Skill[] list = CLASS_SKILLS[base((Integer) f.get(1))];
                body.writeByte(list.length);
                for (Skill skill : list) {
                    writeSkill(body, skill, skillsOf(me).getOrDefault(skill.type, 0), true);
                }
                reply.send(171, body);
                return true;
            }
            case 27: {
                Skill skill = skill((Integer) f.get(0));
                boolean mine = skill != null && java.util.Arrays.asList(CLASS_SKILLS[base(me)]).contains(skill);
                if (!mine) {
                    reply.notice("您不能学习该技能！");
                } else if (me.level < skill.level) {
                    reply.notice("您的等级不够！");
                } else if (held.money < skill.price) {
                    reply.notice("金钱不够！");
                } else {
                    held.money -= skill.price;
                    int level = skillsOf(me).merge(skill.type, 1, Integer::sum);
                    writeSkill(body, skill, level, false);
                    reply.send(27, body);
                    StandInGuild.money(reply, held);
                }
                return true;
            }
            case 153: {
                int to = (Integer) f.get(0);
                if (to == 0) {
                    rebirths.merge(me.id, 1, Integer::sum);
                } else if (to >= 4 && to <= 11 && base(to) == (me.look & 0xf)) {
                    me.look = me.look & ~0xf | to;
                } else {
                    reply.notice("您不能转职为该职业！");
                    return true;
                }
                reply.send(153, body);
                // the role again (reply 21: the class in its look) and its skills
                StandInServer.Reply again = new StandInServer.Reply();
                again.session = reply.session;
                again.seq = -1;
                server.handle(21, List.of(-1), again);
                again.all.writeTo(reply.all);
                reply.push(28, skillList(me));
                return true;
            }
            case 120: {
                StandInItems.ItemRec pet = pet(held, (Integer) f.get(0));
                int op = (Integer) f.get(1);
                if (pet == null) {
                    return false;
                }
                if (op == 7 && f.get(2) != null && !((String) f.get(2)).isEmpty()) {
                    pet.name = (String) f.get(2);
                } else if (op == 6 && pet.pet.state == 3) {
                    reply.notice("请先召回宠物！");
                    return true;
                } else if (op == 6) {
                    held.pets.remove(pet);
                    reply.send(120, petState(pet, 6));
                    return true;
                } else if (op >= 1 && op <= 3 && pet.pet.state == 0) {
                    reply.notice("宠物已经死亡！");
                    return true;
                } else if (op == 3) {
                    for (StandInItems.ItemRec other : held.pets) {
                        if (other.pet.state == 3) {
                            other.pet.state = 4;
                            reply.push(120, petState(other, 4));
                        }
                    }
                    pet.pet.state = 3;
                } else if (op >= 1 && op <= 4) {
                    pet.pet.state = op;
                }
                reply.send(120, petState(pet, pet.pet.state));
                return true;
            }
            case 170: {
                StandInItems.ItemRec pet = pet(held, (Integer) f.get(0));
                if (pet == null) {
                    return false;
                }
                int[] points = enhanced.getOrDefault(pet.id, new int[5]);
                body.writeInt(pet.id);
                body.writeShort(pet.icon);
                body.str(pet.name);
                body.writeByte(pet.pet.level);
                body.writeBoolean(false);
                body.writeBoolean(false);
                body.writeByte(0);
                body.writeInt(pet.pet.hp);
                body.writeInt(pet.pet.maxHp);
                body.writeInt(pet.pet.exp);
                body.writeInt(pet.pet.nextExp);
                body.writeByte(pet.pet.state);
                body.writeByte(pet.pet.slots);
                // rank, loyalty, temperament; then lifespan and the values STR, AGI, INT, SPI, CON ...
                body.write(new byte[3]);
                body.writeShort(0);
                for (int i = 0; i < 11; i++) {
                    body.writeShort(i < 5 ? 10 + points[i] : 0);
                }
                body.write(new byte[6]);
                body.write(new byte[16]);
                body.write(new byte[8]);
                for (StandInItems.ItemRec piece : pet.pet.gear) {
                    body.writeInt(piece == null ? 0 : piece.id);
                }
                reply.send(170, body);
                return true;
            }
            case 139: {
                StandInItems.ItemRec pet = pet(held, (Integer) f.get(0));
                if (pet == null) {
                    return false;
                }
                Map<Integer, Integer> known = petSkills.computeIfAbsent(pet.id, id -> new LinkedHashMap<>());
                body.writeInt(pet.id);
                body.writeByte(known.size());
                for (Map.Entry<Integer, Integer> e : known.entrySet()) {
                    body.writeBoolean(true);
                    writeSkill(body, skill(e.getKey()), e.getValue(), false);
                }
                reply.send(139, body);
                return true;
            }
            case 141: {
                List<Integer> order = autoSkills.getOrDefault(f.get(0), List.of());
                body.writeInt((Integer) f.get(0));
                body.writeByte(order.size());
                for (int type : order) {
                    body.writeByte(type);
                }
                reply.send(141, body);
                return true;
            }
            case 140: {
                List<Integer> order = new ArrayList<>();
                for (int i = 2; i < f.size(); i++) {
                    order.add((Integer) f.get(i));
                }
                autoSkills.put((Integer) f.get(0), order);
                return true;
            }
            case 78: {
                // appraisal: an egg (type 25) hatches into a pet
                StandInItems.ItemRec item = held.find((Integer) f.get(1));
                if (item == null || item.type != 25) {
                    return false;
                }
                held.bag.remove(item);
                StandInItems.ItemRec pet = server.items.numbered(StandInItems.pet(item.name.replace("蛋", ""), 1, 4));
                held.pets.add(pet);
                reply.push(44, StandInItems.items(held));
                reply.notice("鉴定出了" + pet.name + "！");
                return true;
            }
            case 137: {
                // enhance (1-5: STR, AGI, INT, SPI, CON) or one more skill slot (6), on the pet in slot 0
                int op = (Integer) f.get(0);
                StandInItems.ItemRec pet = pet(held, (Integer) f.get(1));
                if (pet == null) {
                    reply.notice("需要操作对象！");
                    return true;
                }
                for (int i = 2; i < f.size(); i++) {
                    use(reply, held, (Integer) f.get(i));
                }
                if (op == 6) {
                    pet.pet.slots++;
                } else {
                    enhanced.computeIfAbsent(pet.id, id -> new int[5])[op - 1]++;
                }
                reply.push(121, petAgain(pet));
                return true;
            }
            case 143: {
                StandInItems.ItemRec pet = pet(held, (Integer) f.get(0));
                if (pet == null) {
                    return false;
                }
                if (pet.pet.level < 10) {
                    reply.notice("宠物等级不够！");
                    return true;
                }
                pet.pet.level = 1;
                reply.push(121, petAgain(pet));
                return true;
            }
            case 142: {
                StandInItems.ItemRec pet = pet(held, (Integer) f.get(0));
                Map<Integer, Integer> known = pet == null ? Map.of() : petSkills.computeIfAbsent(pet.id, id -> new LinkedHashMap<>());
                body.writeByte(PET_SKILLS.length);
                for (Skill skill : PET_SKILLS) {
                    writeSkill(body, skill, known.getOrDefault(skill.type, 0), true);
                }
                reply.send(142, body);
                return true;
            }
            case 138: {
                StandInItems.ItemRec pet = pet(held, (Integer) f.get(0));
                Skill skill = skill((Integer) f.get(1));
                if (pet == null || skill == null) {
                    return false;
                }
                if (pet.pet.level < skill.level) {
                    reply.notice("您的宠物等级不够！");
                    return true;
                }
                int level = petSkills.computeIfAbsent(pet.id, id -> new LinkedHashMap<>()).merge(skill.type, 1, Integer::sum);
                body.writeInt(pet.id);
                writeSkill(body, skill, level, false);
                reply.send(138, body);
                return true;
            }
            case 130:
                craft(reply, held, f);
                return true;
            case 189: {
                StandInItems.ItemRec item = held.find((Integer) f.get(0));
                reply.send(189, text(item == null ? "没有配方。" : item.name + "：放入装备与所需材料，即可操作。"));
                return true;
            }
            case 54:
                body.writeBoolean(false);
                body.writeByte(recipes.size());
                for (StandInItems.ItemRec[] recipe : recipes) {
                    body.writeShort(recipe[0].id);
                    body.writeByte(0);
                    body.writeByte(recipe.length);
                    for (StandInItems.ItemRec item : recipe) {
                        item.writeEnvelope(body, item.count);
                    }
                }
                reply.send(54, body);
                return true;
            case 59:
                synthesize(reply, held, (Integer) f.get(0));
                return true;
            default:
                return false;
        }
    }

    private static StandInServer.Out text(String s) throws IOException {
        StandInServer.Out body = new StandInServer.Out();
        body.str(s);
        return body;
    }

    /** One of a bag item used up (a material in a slot); 0 and pets are no item. */
    private static void use(StandInServer.Reply reply, StandInItems.Holdings held, int id) throws IOException {
        StandInItems.ItemRec item = id <= 0 ? null : held.find(id);
        if (item != null && held.bag.contains(item)) {
            item.count--;
            if (item.count == 0) {
                held.bag.remove(item);
            }
            StandInItems.count(reply, item);
        }
    }

    /**
     * Command 130 {type, slot ids}: 11 refine, 1 punch, 2 set gems, 7 remove a gem, 8 and 9 repair,
     * -1 repair all worn, 16 wash, 17 decompose, on the equipment in slot 0; the other slots'
     * items are used up. Other types: the materials don't make anything here.
     */
    private void craft(StandInServer.Reply reply, StandInItems.Holdings held, List<Object> f) throws IOException {
        int type = (Integer) f.get(0);
        if (type == -1) {
            for (StandInItems.ItemRec worn : held.worn) {
                if (worn != null) {
                    worn.attributes[15] = worn.attributes[16];
                    changed(reply, worn);
                }
            }
            return;
        }
        StandInItems.ItemRec item = held.find((Integer) f.get(1));
        if (item == null || !item.isEquipment()) {
            reply.notice("请放入装备！");
            return;
        }
        char[] attributes = item.attributes;
        int holes = attributes[17] >> 8, filled = attributes[17] & 0xff;
        if (type == 11) {
            attributes[13] += 0x100;
        } else if (type == 1) {
            attributes[17] += 0x100;
            attributes[0] = (char) (attributes[0] & 0xff00 | 3);
        } else if (type == 2) {
            for (int i = 2; i < 6 && filled < holes; i++) {
                if ((Integer) f.get(i) > 0 && held.find((Integer) f.get(i)) != null) {
                    attributes = java.util.Arrays.copyOf(attributes, attributes.length + 2);
                    System.arraycopy(attributes, 18 + filled * 2, attributes, 20 + filled * 2, attributes.length - 20 - filled * 2);
                    attributes[18 + filled * 2] = 1;
                    attributes[19 + filled * 2] = 10;
                    filled++;
                    use(reply, held, (Integer) f.get(i));
                }
            }
            attributes[17] = (char) (holes << 8 | filled);
            item.attributes = attributes;
        } else if (type == 7 && filled > 0) {
            filled--;
            System.arraycopy(attributes, 20 + filled * 2, attributes, 18 + filled * 2, attributes.length - 20 - filled * 2);
            item.attributes = java.util.Arrays.copyOf(attributes, attributes.length - 2);
            item.attributes[17] = (char) (holes << 8 | filled);
        } else if (type == 8 || type == 9) {
            attributes[15] = attributes[16];
        } else if (type == 16) {
            int first = 18 + filled * 2;
            attributes[first] = 0;
            attributes[first + 1] = attributes[first + 2] = 20;
        } else if (type == 17) {
            held.bag.remove(item);
            item.count = 0;
            StandInItems.count(reply, item);
            StandInItems.ItemRec part = server.items.numbered(material("装备碎片"));
            held.bag.add(part);
            reply.push(44, StandInItems.items(held));
            return;
        } else {
            reply.notice("材料不足！");
            return;
        }
        for (int i = 2; i < 6 && type != 2 && type != 7; i++) {
            use(reply, held, (Integer) f.get(i));
        }
        changed(reply, item);
    }

    /** Reply 46 with the changed equipment (in the bag or worn). */
    private static void changed(StandInServer.Reply reply, StandInItems.ItemRec item) throws IOException {
        StandInServer.Out body = new StandInServer.Out();
        item.writeEnvelope(body, item.count);
        reply.push(46, body);
    }

    /** Command 59 {recipe, 1}: the materials out of the bag, the product in. */
    private void synthesize(StandInServer.Reply reply, StandInItems.Holdings held, int code) throws IOException {
        StandInItems.ItemRec[] recipe = recipes.stream().filter(r -> r[0].id == code).findFirst().orElse(null);
        if (recipe == null) {
            reply.notice("没有该配方！");
            return;
        }
        for (int i = 1; i < recipe.length; i++) {
            StandInItems.ItemRec need = recipe[i];
            if (held.bag.stream().noneMatch(item -> item.name.equals(need.name) && item.count >= need.count)) {
                reply.notice("材料不足！");
                return;
            }
        }
        for (int i = 1; i < recipe.length; i++) {
            StandInItems.ItemRec need = recipe[i];
            StandInItems.ItemRec item = held.bag.stream().filter(b -> b.name.equals(need.name)).findFirst().get();
            item.count -= need.count;
            if (item.count == 0) {
                held.bag.remove(item);
            }
        }
        StandInItems.ItemRec product = StandInItems.equipment(recipe[0].type, recipe[0].name, 1, 0, 3, 0);
        held.bag.add(server.items.numbered(product));
        reply.push(44, StandInItems.items(held));
        reply.notice("合成了" + product.name + "。");
    }
}
