/*
 * Boots the plugin by building its services, listeners, hooks and commands in dependency order
 * inside a ServiceContainer, starting them together, and then publishing a GarveVelAPI facade
 * through the Bukkit services manager. onEnable drives the flow: wire constructs and registers
 * objects, injects references that could not be passed to constructors, and assembles the command
 * tree and the API object; only after that does startAll run. A failure during wiring or startup
 * stops the container and disables the plugin before the API is published. onDisable unregisters
 * the API, stops the container and clears the API reference.
 */
package com.garvevel;

import com.garvevel.api.GarveVelAPI;
import com.garvevel.boss.BossBarService;
import com.garvevel.boss.BossListener;
import com.garvevel.boss.BossService;
import com.garvevel.classes.ClassListener;
import com.garvevel.classes.ClassService;
import com.garvevel.combat.CombatListener;
import com.garvevel.combat.CombatTagService;
import com.garvevel.combat.SafeZoneService;
import com.garvevel.combat.damage.ComboService;
import com.garvevel.combat.damage.DamageEngine;
import com.garvevel.combat.damage.DamageIndicatorService;
import com.garvevel.combat.damage.DamageListener;
import com.garvevel.command.RootCommand;
import com.garvevel.command.sub.AttributesCommand;
import com.garvevel.command.sub.BankCommand;
import com.garvevel.command.sub.BindCommand;
import com.garvevel.command.sub.BossCommand;
import com.garvevel.command.sub.CastCommand;
import com.garvevel.command.sub.ClassCommand;
import com.garvevel.command.sub.DungeonCommand;
import com.garvevel.command.sub.ExperienceCommand;
import com.garvevel.command.sub.GuildCommand;
import com.garvevel.command.sub.HelpCommand;
import com.garvevel.command.sub.ItemCommand;
import com.garvevel.command.sub.LevelCommand;
import com.garvevel.command.sub.PartyCommand;
import com.garvevel.command.sub.PetCommand;
import com.garvevel.command.sub.ProfileCommand;
import com.garvevel.command.sub.QuestCommand;
import com.garvevel.command.sub.ReloadCommand;
import com.garvevel.command.sub.SaveCommand;
import com.garvevel.command.sub.ShopCommand;
import com.garvevel.command.sub.SkillsCommand;
import com.garvevel.command.sub.StatsCommand;
import com.garvevel.command.sub.SummonCommand;
import com.garvevel.command.sub.TradeCommand;
import com.garvevel.core.config.ConfigService;
import com.garvevel.core.message.MessageService;
import com.garvevel.core.service.ServiceContainer;
import com.garvevel.core.task.TaskService;
import com.garvevel.dungeon.DungeonListener;
import com.garvevel.dungeon.DungeonQueueService;
import com.garvevel.dungeon.DungeonRepository;
import com.garvevel.dungeon.DungeonService;
import com.garvevel.economy.BankRepository;
import com.garvevel.economy.BankService;
import com.garvevel.economy.ShopService;
import com.garvevel.entity.MobService;
import com.garvevel.entity.SummonKeys;
import com.garvevel.entity.SummonListener;
import com.garvevel.entity.SummonManager;
import com.garvevel.gui.MenuService;
import com.garvevel.hook.LuckPermsHook;
import com.garvevel.hook.PlaceholderHook;
import com.garvevel.hook.VaultHook;
import com.garvevel.item.EquipmentListener;
import com.garvevel.item.EquipmentService;
import com.garvevel.item.ItemKeys;
import com.garvevel.item.ItemService;
import com.garvevel.item.SocketService;
import com.garvevel.item.UpgradeService;
import com.garvevel.pet.PetListener;
import com.garvevel.pet.PetRepository;
import com.garvevel.pet.PetService;
import com.garvevel.profile.ProfileListener;
import com.garvevel.profile.ProfileService;
import com.garvevel.progression.LevelService;
import com.garvevel.quest.QuestListener;
import com.garvevel.quest.QuestRepository;
import com.garvevel.quest.QuestService;
import com.garvevel.relationship.RelationshipManager;
import com.garvevel.resource.ResourceService;
import com.garvevel.skill.CooldownService;
import com.garvevel.skill.SkillListener;
import com.garvevel.skill.SkillService;
import com.garvevel.skill.tree.SkillTreeService;
import com.garvevel.social.GuildListener;
import com.garvevel.social.GuildRepository;
import com.garvevel.social.GuildService;
import com.garvevel.social.PartyListener;
import com.garvevel.social.PartyService;
import com.garvevel.social.TradeService;
import com.garvevel.stat.StatService;
import com.garvevel.storage.BackupService;
import com.garvevel.storage.DatabaseService;
import com.garvevel.storage.migration.MigrationService;
import com.garvevel.storage.repository.ProfileRepository;
import com.garvevel.targeting.TargetingService;

import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Bukkit instantiates this class and calls onEnable and onDisable; all other state hangs off the
 * two fields below.
 */
public final class GarveVelPlugin extends JavaPlugin {

    /**
     * Both fields stay null until onEnable runs; api is assigned at the end of wire, and onDisable
     * sets it back to null.
     */
    private ServiceContainer container; private GarveVelAPI api;

    /**
     * Timing starts before the container exists, so the logged duration covers construction,
     * wiring and startAll together.
     */
    @Override public void onEnable() {
        // The container gets the plugin logger, so messages from service registration and
        // lifecycle share this plugin's log prefix.
        long start=System.nanoTime(); container=new ServiceContainer(getLogger());
        // Catching Throwable rather than Exception means Errors raised while constructing or
        // starting a service also take the shutdown path instead of leaving a half-enabled plugin.
        // On that path, the early return skips publishApi, so no GarveVelAPI is ever registered
        // for a failed start.
        try { wire(); container.startAll(); }
        catch(Throwable throwable) { getLogger().log(Level.SEVERE, "GarveVel failed to start and will be disabled.", throwable); container.stopAll(); Bukkit.getPluginManager().disablePlugin(this); return; }
        // The elapsed nanoseconds are divided by 1_000_000D to give fractional milliseconds, and
        // %.0f rounds them: 1_234_567_890 ns becomes 1234.56789 and is logged as "1235ms".
        publishApi(); getLogger().info("GarveVel enabled in %.0fms.".formatted((System.nanoTime()-start)/1_000_000D));
    }

    /**
     * Objects are created strictly in dependency order, because each constructor receives earlier
     * services as local variables. Moving a line above a service it uses would not compile. Cycles
     * are broken by the setter calls further down. Nothing here is started; startAll in onEnable
     * runs only after this whole method returns.
     */
    private void wire() {
        // Config comes first because nearly every later constructor takes cfg; register returns
        // the instance, so it can be kept in a local and passed on.
        ConfigService cfg=container.register(ConfigService.class,new ConfigService(this));
        MessageService msg=container.register(MessageService.class,new MessageService(cfg));
        TaskService tasks=container.register(TaskService.class,new TaskService(this,cfg));
        // The database needs the task service, so TaskService must be registered before it.
        DatabaseService db=container.register(DatabaseService.class,new DatabaseService(this,cfg,tasks));
        // Migration and backup services are registered but not kept in locals, because no later
        // constructor here needs them directly.
        container.register(MigrationService.class,new MigrationService(this,db));
        // The profile repository reads and writes through db and reports to the plugin logger;
        // ProfileService below is its only consumer in this method.
        ProfileRepository repo=container.register(ProfileRepository.class,new ProfileRepository(db,getLogger()));
        container.register(BackupService.class,new BackupService(this,cfg,tasks,db));
        StatService statService=container.register(StatService.class,new StatService(this,cfg));
        LevelService levelService=container.register(LevelService.class,new LevelService(this,cfg,msg,statService));
        // ProfileService combines the repository with StatService, which is why StatService is
        // registered first; most gameplay services below take profileService.
        ProfileService profileService=container.register(ProfileService.class,new ProfileService(this,cfg,tasks,repo,statService));
        CombatTagService tagService=container.register(CombatTagService.class,new CombatTagService(cfg,msg,tasks));
        SafeZoneService safeZoneService=container.register(SafeZoneService.class,new SafeZoneService(this,cfg));
        ResourceService resourceService=container.register(ResourceService.class,new ResourceService(this,cfg,tasks,profileService,tagService,msg));
        // VaultHook is created unconditionally, and economy-related services such as class,
        // upgrade, boss, dungeon, quest, shop, bank, trade, guild and pet all receive the same
        // instance.
        VaultHook vaultHook=container.register(VaultHook.class,new VaultHook(this));
        ClassService classService=container.register(ClassService.class,new ClassService(this,cfg,msg,statService,levelService,vaultHook));
        container.register(MenuService.class,new MenuService(this));
        container.register(ProfileListener.class,new ProfileListener(this,profileService,statService,msg));
        // The combat listener is kept in a local only so that relationships can be injected into
        // it later, after RelationshipManager exists.
        CombatListener combatListener=container.register(CombatListener.class,new CombatListener(this,cfg,profileService,tagService,safeZoneService,levelService,msg));
        ComboService comboService=container.register(ComboService.class,new ComboService(cfg,msg,tasks));
        DamageIndicatorService damageIndicatorService=container.register(DamageIndicatorService.class,new DamageIndicatorService(cfg,msg,tasks));
        // DamageEngine takes the combo and indicator services built just above. SkillService
        // receives it later, so skill damage can go through the same engine.
        DamageEngine damageEngine=container.register(DamageEngine.class,new DamageEngine(this,cfg,profileService,comboService,damageIndicatorService));
        ItemKeys itemKeys=container.register(ItemKeys.class,new ItemKeys(this));
        SummonKeys summonKeys=container.register(SummonKeys.class,new SummonKeys(this));
        EquipmentService equipmentService=container.register(EquipmentService.class,new EquipmentService(cfg,profileService,itemKeys));
        ItemService itemService=container.register(ItemService.class,new ItemService(this,cfg,msg,itemKeys,equipmentService));
        UpgradeService upgradeService=container.register(UpgradeService.class,new UpgradeService(cfg,msg,itemService,statService,vaultHook));
        SocketService socketService=container.register(SocketService.class,new SocketService(cfg,msg,itemService,statService));
        CooldownService cooldownService=container.register(CooldownService.class,new CooldownService(cfg,tasks));
        // SkillService is built before targeting relationships, summons and mobs exist. Those
        // references are supplied after construction, through the calls that follow MobService.
        SkillService skillService=container.register(SkillService.class,new SkillService(this,cfg,msg,statService,profileService,classService,cooldownService,safeZoneService,tasks,damageEngine));
        SkillTreeService skillTreeService=container.register(SkillTreeService.class,new SkillTreeService(skillService,classService));
        BossBarService bossBarService=container.register(BossBarService.class,new BossBarService(cfg,msg));
        BossService bossService=container.register(BossService.class,new BossService(this,cfg,msg,tasks,profileService,skillService,itemService,levelService,bossBarService,vaultHook));
        DungeonRepository dungeonRepository=container.register(DungeonRepository.class,new DungeonRepository(db));
        DungeonService dungeonService=container.register(DungeonService.class,new DungeonService(this,cfg,msg,tasks,profileService,bossService,itemService,levelService,vaultHook,dungeonRepository));
        DungeonQueueService dungeonQueueService=container.register(DungeonQueueService.class,new DungeonQueueService(cfg,msg,tasks,dungeonService));
        QuestRepository questRepository=container.register(QuestRepository.class,new QuestRepository(db));
        QuestService questService=container.register(QuestService.class,new QuestService(this,cfg,msg,tasks,profileService,itemService,levelService,vaultHook,questRepository));
        ShopService shopService=container.register(ShopService.class,new ShopService(this,cfg,msg,tasks,profileService,itemService,vaultHook));
        BankRepository bankRepository=container.register(BankRepository.class,new BankRepository(db));
        BankService bankService=container.register(BankService.class,new BankService(this,cfg,msg,tasks,profileService,vaultHook,bankRepository));
        PartyService partyService=container.register(PartyService.class,new PartyService(this,cfg,msg,tasks));
        TradeService tradeService=container.register(TradeService.class,new TradeService(this,cfg,msg,tasks,itemService,vaultHook));
        GuildRepository guildRepository=container.register(GuildRepository.class,new GuildRepository(db,getLogger()));
        GuildService guildService=container.register(GuildService.class,new GuildService(this,cfg,msg,tasks,profileService,statService,vaultHook,guildRepository));
        // RelationshipManager needs both party and guild services plus the summon keys, so it can
        // only be created after the social services.
        RelationshipManager relationships=container.register(RelationshipManager.class,new RelationshipManager(cfg,summonKeys,partyService,guildService));
        TargetingService targetingService=container.register(TargetingService.class,new TargetingService(cfg,relationships,safeZoneService));
        // SummonManager needs TargetingService, which needs RelationshipManager; this fixes the
        // order of these three lines.
        SummonManager summonManager=container.register(SummonManager.class,new SummonManager(this,cfg,msg,tasks,summonKeys,targetingService));
        // MobService takes skillService and summonManager in its constructor, so SkillService
        // could not have received MobService the same way.
        MobService mobService=container.register(MobService.class,new MobService(this,cfg,msg,tasks,profileService,skillService,summonManager));
        // These setter calls close dependency cycles that constructor injection cannot express:
        // each target was created before the object it now receives. They run inside wire, so
        // every reference is in place before startAll starts any service.
        skillService.targetSelector().relationships(relationships);
        skillService.summons(summonManager,mobService);
        bossService.summons(summonManager);
        // SummonManager was created before dungeon and party scoping were available to it as
        // constructor arguments, so both are handed over here.
        summonManager.scopes(dungeonService,partyService);
        combatListener.relationships(relationships);
        PetRepository petRepository=container.register(PetRepository.class,new PetRepository(db));
        // PetService is created after the late injections, so the SummonManager and
        // TargetingService it receives are already fully linked.
        PetService petService=container.register(PetService.class,new PetService(this,cfg,msg,tasks,profileService,statService,skillService,vaultHook,summonManager,targetingService,petRepository));
        container.register(ClassListener.class,new ClassListener(this,cfg,msg,tasks,profileService,classService,statService));
        container.register(SkillListener.class,new SkillListener(this,cfg,profileService,skillService,cooldownService));
        container.register(DamageListener.class,new DamageListener(this,cfg,profileService,damageEngine));
        container.register(EquipmentListener.class,new EquipmentListener(this,msg,tasks,profileService,itemService,equipmentService,statService));
        container.register(BossListener.class,new BossListener(this,bossService));
        container.register(DungeonListener.class,new DungeonListener(this,msg,tasks,dungeonService));
        container.register(QuestListener.class,new QuestListener(this,tasks,questService,itemService));
        container.register(PartyListener.class,new PartyListener(this,msg,profileService,levelService,partyService));
        container.register(GuildListener.class,new GuildListener(this,msg,guildService));
        container.register(PetListener.class,new PetListener(this,petService));
        container.register(SummonListener.class,new SummonListener(this,summonManager,mobService,relationships,targetingService));
        container.register(LuckPermsHook.class,new LuckPermsHook(this,cfg,levelService));
        // The optional hook is built only when a plugin named PlaceholderAPI is loaded, so
        // PlaceholderHook is never constructed or registered without it; the else branch just logs
        // that placeholders are unavailable.
        if(getServer().getPluginManager().getPlugin("PlaceholderAPI")!=null) registerPlaceholders(container,cfg,profileService,levelService,guildService,partyService,petService,questService,dungeonService,bankService); else getLogger().info("PlaceholderAPI not found; placeholders are unavailable.");
        // The root command is registered in the container, but its subcommands are not; they are
        // reachable only through root.
        RootCommand root=container.register(RootCommand.class,new RootCommand(this,msg));
        // Each register call returns an object that accepts the next call, so this single chain
        // attaches every subcommand to root in the order shown. ReloadCommand receives the
        // container itself along with config, profile and stat services.
        root.register(new HelpCommand(root)).register(new StatsCommand(profileService,msg,levelService,cfg)).register(new AttributesCommand(profileService,msg,statService,cfg)).register(new ClassCommand(profileService,classService,msg,cfg)).register(new SkillsCommand(profileService,skillService,skillTreeService,msg,cfg)).register(new BindCommand(profileService,skillService,msg)).register(new CastCommand(profileService,skillService,msg)).register(new ItemCommand(profileService,itemService,upgradeService,socketService,equipmentService,statService,msg,cfg)).register(new BossCommand(bossService,msg)).register(new DungeonCommand(profileService,dungeonService,dungeonQueueService,partyService,msg,cfg)).register(new QuestCommand(questService,msg,cfg)).register(new ShopCommand(shopService,msg,cfg)).register(new BankCommand(bankService,vaultHook,msg,cfg)).register(new PartyCommand(partyService,msg)).register(new TradeCommand(tradeService,msg)).register(new GuildCommand(guildService,vaultHook,msg,cfg)).register(new PetCommand(petService,msg,cfg)).register(new SummonCommand(summonManager,mobService,msg,cfg)).register(new ProfileCommand(profileService,msg,levelService,tasks)).register(new ExperienceCommand(profileService,msg,levelService)).register(new LevelCommand(profileService,msg,levelService)).register(new SaveCommand(profileService,msg)).register(new ReloadCommand(container,cfg,msg,profileService,statService));
        // The API object is assembled here but exposed only later by publishApi, once startAll has
        // succeeded.
        api=new GarveVelAPI(profileService,statService,levelService,resourceService,tagService,safeZoneService,skillService,itemService,bossService,dungeonService,questService,shopService,bankService,partyService,guildService,petService,summonManager,mobService,relationships,targetingService);
    }

    /**
     * Registering under GarveVelAPI.class lets other plugins obtain the facade from Bukkit's
     * services manager; this plugin is recorded as the owner.
     */
    private void publishApi() { Bukkit.getServicesManager().register(GarveVelAPI.class,api,this,ServicePriority.Normal); }

    /**
     * unregisterAll(this) removes every service this plugin registered, including the API. The
     * null check covers a disable without a container, and clearing api makes api() return null
     * afterwards.
     */
    @Override public void onDisable() { Bukkit.getServicesManager().unregisterAll(this); if(container!=null) container.stopAll(); api=null; getLogger().info("GarveVel disabled."); }

    /**
     * The hook is registered like other services, so it follows the container's lifecycle. The
     * progress bar reads its filled and empty symbols and its length from the main config under
     * placeholders.progress-bar, falling back to "|", "|" and 20 when a key is missing.
     */
    private void registerPlaceholders(ServiceContainer services,ConfigService cfg,ProfileService profiles,LevelService levels,GuildService guilds,PartyService parties,PetService pets,QuestService quests,DungeonService dungeons,BankService bank) { PlaceholderHook hook=services.register(PlaceholderHook.class,new PlaceholderHook(this,profiles,levels,guilds,parties,pets,quests,dungeons,bank)); hook.configureBar(cfg.main().getString("placeholders.progress-bar.filled","|"),cfg.main().getString("placeholders.progress-bar.empty","|"),cfg.main().getInt("placeholders.progress-bar.length",20)); }

    /**
     * Returns null before wire finishes or after onDisable, so callers must handle that case.
     */
    public GarveVelAPI api() { return api; }
    /**
     * Returns null only if onEnable has not run yet; after a disable it still returns the stopped
     * container.
     */
    public ServiceContainer container() { return container; }
}
